/*
 * Models a passport as a Serializable object of public mutable properties: number, name,
 * nationality, birthdate, gender, dates, front and back images and timestamps. The no-arg
 * constructor leaves text fields empty and images null. The full constructor requires every value
 * to be non-null, though the properties stay nullable afterwards.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class PassportDocument : Serializable {
    var uuid: String? = ""
    var numPassport: String? = ""
    var fullName: String? = ""
    var nationality: String? = ""
    var birthdate: String? = ""
    var gender: String? = ""
    var expeditionDate: String? = ""
    var expirationDate: String? = ""
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor()
    /**
     * The nationalidad argument is stored in nationality. For uuidPassport, "" takes
     * InputValidator.generateUuid() and any other value is kept.
     */
    constructor(
        uuidPassport: String,
        numPassport: String,
        fullName: String,
        nationalidad: String,
        birthdate: String,
        gender: String,
        expeditionDate: String,
        expirationDate: String,
        imgFrontal: ByteArray,
        imgTrasera: ByteArray,
        createdAt: Long,
        modifiedAt: Long
    ) {

        // Genera el uuid con INSTANCE
        if (uuidPassport.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidPassport
        }

        this.numPassport = numPassport
        this.fullName = fullName
        this.nationality = nationalidad
        this.birthdate = birthdate
        this.gender = gender
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        // Image arrays are stored by reference, so later changes to the caller's array show up
        // here.
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
