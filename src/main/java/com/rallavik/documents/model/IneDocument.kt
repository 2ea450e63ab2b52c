package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Fields start null, so an instance from the no-argument constructor has no uuid until one is
 * assigned.
 */
class IneDocument : Serializable {
    var uuid: String? = null
    var curp: String? = null
    var fullName: String? = null
    var address: String? = null
    var birthDate: String? = null
    var gender: String? = null
    var expeditionDate: String? = null
    var expirationDate: String? = null
    var electoralKey: String? = null
    var sectionNumber: String? = null
    var ocr: String? = null
    var emission: String? = null
    var validity: String? = null
    var note: String? = null
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L

    constructor()
    /**
     * Arguments follow the field order. An empty uuidIne is replaced by a generated id, and any
     * other value is kept.
     */
    constructor(
        uuidIne: String,
        curp: String?,
        fullName: String?,
        address: String?,
        birthDate: String?,
        gender: String?,
        expeditionDate: String?,
        expirationDate: String?,
        electoralKey: String?,
        sectionNumber: String?,
        ocr: String?,
        emission: String?,
        validity: String?,
        note: String?,
        frontImage: ByteArray?,
        backImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long
    ) {

        // Genera el uuid con INSTANCE
        if (uuidIne.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidIne
        }

        this.curp = curp
        this.fullName = fullName
        this.address = address
        this.birthDate = birthDate
        this.gender = gender
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.electoralKey = electoralKey
        this.sectionNumber = sectionNumber
        this.ocr = ocr
        this.emission = emission
        this.validity = validity
        this.note = note
        // Both image arrays are stored by reference, so later changes the caller makes to them
        // show up here.
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}

}
