package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Has no no-argument constructor, so every instance passes through the uuid check below.
 */
class DriverLicenseDocument : Serializable
{
    var uuid: String? = null
    var number: String? = null
    var fullName: String? = null
    var issueDate: String? = null
    var expirationDate: String? = null
    var curp: String? = null
    var state: String? = null
    // Image arrays are stored by reference, not copied.
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L

    // An empty uuidDriverLicense is replaced by a generated id. Any other value is kept as given,
    // including a blank one.
    constructor(uuidDriverLicense: String, number: String?, fullName: String?, issueDate: String?, expirationDate: String?, curp: String?, state: String?, frontImage: ByteArray?, backImage: ByteArray?, createdAt: Long, updatedAt: Long) {
        this.number = number
        this.fullName = fullName
        this.issueDate = issueDate
        this.expirationDate = expirationDate
        this.curp = curp
        this.state = state
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        if (uuidDriverLicense.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidDriverLicense
        }
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
