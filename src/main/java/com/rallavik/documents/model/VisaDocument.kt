/*
 * Models a visa as a Serializable object of public mutable properties: name, number, birthdate,
 * nationalidad, gender, dates, front and back images and timestamps. The no-arg constructor leaves
 * references null and timestamps at 0. The full constructor copies each argument and chooses the
 * uuid.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class VisaDocument : Serializable {
    var uuid: String? = null
    var fullName: String? = null
    var numVisa: String? = null
    var birthdate: String? = null
    /**
     * This field is named nationalidad here, while PassportDocument stores the same kind of value
     * in nationality, so code reading both types must use each name.
     */
    var nationalidad: String? = null
    var gender: String? = null
    var expeditionDate: String? = null
    var expirationDate: String? = null
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor()
    /**
     * fullName comes before numVisa. For uuidVisa, "" takes a generated id and other values are
     * kept.
     */
    constructor(
        uuidVisa: String,
        fullName: String?,
        numVisa: String?,
        birthdate: String?,
        nationalidad: String?,
        gender: String?,
        expeditionDate: String?,
        expirationDate: String?,
        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,
        createdAt: Long,
        modifiedAt: Long
    ) {

        // Genera el UUID con INSTANCE
        if (uuidVisa.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidVisa
        }

        this.fullName = fullName
        this.numVisa = numVisa
        this.birthdate = birthdate
        this.nationalidad = nationalidad
        this.gender = gender
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
