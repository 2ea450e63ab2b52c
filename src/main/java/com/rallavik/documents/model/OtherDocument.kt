package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Holds only a front image. Text fields start as empty strings, not null.
 */
class OtherDocument : Serializable {

    var uuid: String? = ""
    var title: String? = ""
    var category: String? = ""
    var notes: String? = ""
    var reference: String? = ""
    var issuer: String? = ""
    var frontImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L

    constructor()

    /**
     * A null uuid throws NullPointerException at the !! check. An empty one gets a generated id.
     */
    constructor(
        uuid: String?,
        title: String?,
        category: String?,
        notes: String?,
        reference: String?,
        issuer: String?,
        frontImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long,
        flag: Boolean
    ) {
        // Genera o asigna UUID
        if (uuid!!.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.title = title
        this.category = category
        this.notes = notes
        this.reference = reference
        this.issuer = issuer
        this.frontImage = frontImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
