package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class PrescriptionDocument : Serializable {

    var uuid: String? = ""
    var diagnostico: String? = ""
    var dosis: String? = ""
    var medico: String? = ""
    var tel: String? = ""
    var fecha: String? = ""
    var imgFrontal: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor()

    /**
     * Takes medico before diagnostico, unlike the field order. Swapping them still compiles, since both
     * are String?.
     */
    constructor(
        uuid: String?,
        medico: String?,
        diagnostico: String?,
        dosis: String?,
        tel: String?,
        fecha: String?,
        imgFrontal: ByteArray?,
        createdAt: Long,
        modifiedAt: Long,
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

        this.diagnostico = diagnostico
        this.dosis = dosis
        this.medico = medico
        this.tel = tel
        this.fecha = fecha
        this.imgFrontal = imgFrontal
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
