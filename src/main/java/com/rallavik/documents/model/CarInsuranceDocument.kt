package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Serializable, so any serialized copy includes both image byte arrays in full.
 */
class CarInsuranceDocument : Serializable {

    var uuid: String? = null

    var insurer: String? = null
    var policyNumber: String? = null
    var holder: String? = null
    var issueDate: String? = null
    var expiry: String? = null
    var photoName: String? = null
    var type: String? = null

    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null

    var createdAt: Long = 0
    var fileSize: Long = 0

    /**
     * Leaves uuid null, with createdAt and fileSize at zero, until set.
     */
    constructor() {
    }

    /**
     * Takes a non-null id: an empty string gets a new one, and any other value is kept as given.
     */
    constructor(
        uuidCarInsrance: String,

        insurer: String?,
        policyNumber: String?,
        holder: String?,
        issueDate: String?,
        expiry: String?,
        photoName: String?,
        type: String?,

        frontImage: ByteArray?,
        backImage: ByteArray?,

        createdAt: Long,
        fileSize: Long
    ) {
        // An empty id means a new document, so a fresh one is generated
        if (uuidCarInsrance.isEmpty()){
            this.uuid = InputValidator.generateUuid()
        }else {
            this.uuid = uuidCarInsrance
        }
        this.insurer = insurer
        this.policyNumber = policyNumber
        this.holder = holder
        this.issueDate = issueDate
        this.expiry = expiry
        this.photoName = photoName
        this.type = type
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.fileSize = fileSize
    }

    fun reset(reset: Boolean) {

    }
}
