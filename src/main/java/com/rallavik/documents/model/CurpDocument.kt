package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Serializable, so serialized copies carry both image byte arrays in full.
 */
class CurpDocument : Serializable {

    var uuid: String? = null

    var holder: String? = null
    var issuer: String? = null
    var expiry: String? = null

    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null

    var createdAt: Long = 0
    var fileSize: Long = 0

    /**
     * Leaves uuid null and both longs at zero until set.
     */
    constructor() {
    }

    /**
     * Pass an empty id for a new document; other ids are kept.
     */
    constructor(
        uuidCurp: String,

        holder: String?,
        issuer: String?,
        expiry: String?,

        frontImage: ByteArray?,
        backImage: ByteArray?,

        createdAt: Long,
        fileSize: Long
    ) {
        // An empty id means a new document, so a fresh one is generated
        if (uuidCurp.isEmpty()){
            this.uuid = InputValidator.generateUuid()
        }else {
            this.uuid = uuidCurp
        }
        this.holder = holder
        this.issuer = issuer
        this.expiry = expiry
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.fileSize = fileSize
    }

    fun reset(reset: Boolean) {

    }
}
