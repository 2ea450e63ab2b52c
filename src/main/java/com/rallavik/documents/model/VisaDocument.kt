package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Fields start null, and only the full constructor guarantees a uuid.
 */
class VisaDocument : Serializable {
    var uuid: String? = null
    var number: String? = null
    var country: String? = null
    var type: String? = null
    var issueDate: String? = null
    var expirationDate: String? = null
    var notes: String? = null
    var status: String? = null
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L

    constructor()
    /**
     * An empty uuidVisa gets a generated id. uuidVisa cannot be null, though every other text
     * argument can.
     */
    constructor(
        uuidVisa: String,
        number: String?,
        country: String?,
        type: String?,
        issueDate: String?,
        expirationDate: String?,
        notes: String?,
        status: String?,
        frontImage: ByteArray?,
        backImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long
    ) {

        // Genera el UUID con INSTANCE
        if (uuidVisa.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidVisa
        }

        this.number = number
        this.country = country
        this.type = type
        this.issueDate = issueDate
        this.expirationDate = expirationDate
        this.notes = notes
        this.status = status
        // Image arrays are kept by reference, not copied.
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
