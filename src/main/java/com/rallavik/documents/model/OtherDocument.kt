/*
 * Models a free-form document as a Serializable object: a description, link, phone, dates, one
 * front image and timestamps. The no-arg constructor leaves the text as empty strings and the
 * image null. The full constructor replaces them and chooses the uuid.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class OtherDocument : Serializable {

    var uuid: String? = ""
    var description: String? = ""
    var url: String? = ""
    var tel: String? = ""
    var expeditionDate: String? = ""
    var expirationDate: String? = ""
    var imgFrontal: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor()

    /**
     * A null uuid throws at the !! before anything is set. "" takes a generated id, and any other
     * text is kept.
     */
    constructor(
        uuid: String?,
        description: String?,
        url: String?,
        tel: String?,
        expeditionDate: String?,
        expirationDate: String?,
        imgFrontal: ByteArray?,
        createdAt: Long,
        modifiedAt: Long,
        flag: Boolean
    ) {
        // Genera o asigna UUID
        if (uuid!!.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.description = description
        this.url = url
        this.tel = tel
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.imgFrontal = imgFrontal
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
