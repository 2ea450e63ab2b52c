/*
 * Models a health insurance policy as a Serializable object of public mutable properties. It holds
 * the policy number, insurer, insured name, dates, family number, type, front and back images and
 * two timestamps. The no-arg constructor leaves every reference null and the timestamps at 0. The
 * full constructor copies each argument and chooses the uuid once.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class HealthInsuranceDocument : Serializable {

    var uuid: String? = null
    var numPoliza: String? = null
    var insuranceCompany: String? = null
    var nameInsure: String? = null
    var expeditionDate: String? = null
    var expirationDate: String? = null
    var familyNumber: String? = null
    var typeInsurance: String? = null
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor()
    /**
     * uuidHealtInsurance is a non-null String, so a null cannot reach the isEmpty check. "" takes
     * InputValidator.generateUuid(), and any other value, such as "p-1", is kept.
     */
    constructor(
        uuidHealtInsurance: String,
        numPoliza: String?,
        insuranceCompany: String?,
        nameInsure: String?,
        expeditionDate: String?,
        expirationDate: String?,
        familyNumber: String?,
        typeInsurance: String?,
        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,
        createdAt: Long,
        modifiedAt: Long
    ) {

        // Genera el uuid con INSTANCE
        if (uuidHealtInsurance.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidHealtInsurance
        }

        this.numPoliza = numPoliza
        this.insuranceCompany = insuranceCompany
        this.nameInsure = nameInsure
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.familyNumber = familyNumber
        this.typeInsurance = typeInsurance
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
