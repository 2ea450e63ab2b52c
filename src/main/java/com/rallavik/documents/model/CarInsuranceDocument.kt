/*
 * Holds one car insurance record as nullable text fields, two optional image byte arrays and two
 * Long timestamps, and can go through Java serialization. The no-argument constructor leaves every
 * field at its default. The full constructor copies each argument in and makes a new uuid when it
 * is given an empty one.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class CarInsuranceDocument : Serializable {

    var uuid: String? = null

    var numPoliza: String? = null
    var insuranceCompany: String? = null
    var nameInsure: String? = null
    var carModel: String? = null
    var carYear: String? = null
    var expeditionDate: String? = null
    var expirationDate: String? = null

    /**
     * Both image fields hold raw bytes and stay null unless a caller sets them.
     */
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null

    /**
     * Both timestamps stay zero unless the full constructor or a direct assignment sets them.
     */
    var createdAt: Long = 0
    var modifiedAt: Long = 0

    /**
     * Leaves uuid null, with createdAt and modifiedAt at zero, until set.
     */
    constructor() {
    }

    /**
     * Copies every argument unchanged, with no validation or trimming, and keeps the timestamps
     * exactly as the caller passes them. Only uuid gets special handling, so "abc" is kept as
     * "abc" while "" is replaced by a generated id.
     */
    constructor(
        uuidCarInsrance: String,

        numPoliza: String?,
        insuranceCompany: String?,
        nameInsure: String?,
        carModel: String?,
        carYear: String?,
        expeditionDate: String?,
        expirationDate: String?,

        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,

        createdAt: Long,
        modifiedAt: Long
    ) {
        // An empty id means a new document, so a fresh one is generated
        if (uuidCarInsrance.isEmpty()){
            this.uuid = InputValidator.generateUuid()
        }else {
            this.uuid = uuidCarInsrance
        }
        this.numPoliza = numPoliza
        this.insuranceCompany = insuranceCompany
        this.nameInsure = nameInsure
        this.carModel = carModel
        this.carYear = carYear
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    fun reset(reset: Boolean) {

    }
}
