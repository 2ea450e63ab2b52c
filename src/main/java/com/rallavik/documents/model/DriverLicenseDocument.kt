/*
 * Models a driver license as a Serializable bean of public mutable properties: text fields, front
 * and back image bytes, and two Long timestamps. Its one constructor copies every argument in and
 * chooses the uuid, so that choice happens only once, at construction.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class DriverLicenseDocument : Serializable
{
    var uuid: String? = null
    var numFolio: String? = null
    var fullName: String? = null
    var address: String? = null
    var expeditionDate: String? = null
    var expirationDate: String? = null
    var typeLicense: String? = null
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor(uuidDriverLicense: String, numFolio: String?, fullName: String?, address: String?, expeditionDate: String?, expirationDate: String?, typeLicense: String?, imgFrontal: ByteArray?, imgTrasera: ByteArray?, createdAt: Long, modifiedAt: Long) {
        this.numFolio = numFolio
        this.fullName = fullName
        this.address = address
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.typeLicense = typeLicense
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
        // An empty argument means there is no id yet. For example, "" takes
        // InputValidator.generateUuid(), while "abc" is stored unchanged. The parameter is a
        // non-null String, so no null check is needed.
        if (uuidDriverLicense.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidDriverLicense
        }
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
