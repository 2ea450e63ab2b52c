package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class PrescriptionDocument : Serializable {

    var uuid: String? = ""
    var date: String? = ""
    var doctor: String? = ""
    var patient: String? = ""
    var medicines: String? = ""
    var notes: String? = ""
    var frontImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L

    constructor()

    /**
     * Takes patient before date, unlike the field order. Swapping them still compiles, since both
     * are String?.
     */
    constructor(
        uuid: String?,
        patient: String?,
        date: String?,
        doctor: String?,
        medicines: String?,
        notes: String?,
        frontImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long,
        flag: Boolean
    ) {
        // Genera o asigna UUID
        if (uuid!!.isEmpty()) {
            // Reached only when uuid is empty. A null uuid has already thrown
            // NullPointerException.
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.date = date
        this.doctor = doctor
        this.patient = patient
        this.medicines = medicines
        this.notes = notes
        this.frontImage = frontImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
