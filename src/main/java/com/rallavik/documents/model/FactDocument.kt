/*
 * Models a record with concept, document number, two links, two phone numbers, dates, a
 * maintenance date and front and back images, serialized as one object. The no-arg constructor
 * leaves the text fields as empty strings but mantDate and both images null. The full constructor
 * overwrites all of them and chooses the uuid.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class FactDocument : Serializable {
    var uuid: String? = ""
    var concept: String? = ""
    var numDocument: String? = ""
    var url: String? = ""
    var urlAdditional: String? = ""
    var tel: String? = ""
    var telSecondary: String? = ""
    var expeditionDate: String? = ""
    var expirationDate: String? = ""
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L
    var mantDate: String? = null

    constructor()
    /**
     * A null uuid throws NullPointerException at the !! before any field is set. An empty string
     * takes a generated value: "" becomes generateUuid()'s result, while any other text, such as
     * "f-1", is kept as given.
     */
    constructor(
        uuid: String?,
        concept: String?,
        numDocument: String?,
        url: String?,
        urlAdditional: String?,
        tel: String?,
        telSecondary: String?,
        expeditionDate: String?,
        expirationDate: String?,
        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,
        createdAt: Long,
        modifiedAt: Long,
        mantDate: String,
        flag: Boolean
    ) {

        // Genera el uuid con INSTANCE
        if (uuid!!.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.concept = concept
        this.numDocument = numDocument
        this.url = url
        this.urlAdditional = urlAdditional
        this.tel = tel
        this.telSecondary = telSecondary
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
        // mantDate must be non-null here, though mantDate may be set to null
        // afterwards.
        this.mantDate = mantDate
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
