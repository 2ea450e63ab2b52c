package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Text fields start as empty strings, so the no-argument constructor leaves uuid blank rather than
 * null.
 */
class FactDocument : Serializable {
    var uuid: String? = ""
    var title: String? = ""
    var description: String? = ""
    var organization: String? = ""
    var reference: String? = ""
    var address: String? = ""
    var city: String? = ""
    var postalCode: String? = ""
    var phone: String? = ""
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L
    var maintenanceDate: String? = null

    constructor()
    /**
     * A null uuid throws NullPointerException at the !! check. An empty one is replaced by a
     * generated id.
     */
    constructor(
        uuid: String?,
        title: String?,
        description: String?,
        organization: String?,
        reference: String?,
        address: String?,
        city: String?,
        postalCode: String?,
        phone: String?,
        frontImage: ByteArray?,
        backImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long,
        mantenimientoDate: String,
        flag: Boolean
    ) {

        // Genera el uuid con INSTANCE
        if (uuid!!.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.title = title
        this.description = description
        this.organization = organization
        this.reference = reference
        this.address = address
        this.city = city
        this.postalCode = postalCode
        this.phone = phone
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        // mantenimientoDate must be non-null here, though maintenanceDate may be set to null
        // afterwards.
        this.maintenanceDate = mantenimientoDate
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
