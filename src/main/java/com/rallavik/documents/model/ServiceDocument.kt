package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Images are declared after the timestamps, but the constructor takes them before the timestamps.
 */
class ServiceDocument : Serializable {

    var uuid: String? = ""
    var providerName: String? = ""
    var serviceName: String? = ""
    var location: String? = ""
    var description: String? = ""
    var folio: String? = ""
    var createdAt = 0L
    var updatedAt = 0L
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null

    constructor()

    /**
     * A null uuid throws NullPointerException at the !! check. An empty one is replaced by a
     * generated id.
     */
    constructor(
        uuid: String?,
        providerName: String?,
        serviceName: String?,
        location: String?,
        description: String?,
        folio: String?,
        frontImage: ByteArray?,
        backImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long,
        flag: Boolean
    ) {
        // Asegura que tenga un UUID
        if (uuid!!.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.providerName = providerName
        this.serviceName = serviceName
        this.location = location
        this.description = description
        this.folio = folio
        // Arrays are stored by reference, not copied.
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
