/*
 * Models a service record as a Serializable object: contract, client and device numbers, phone,
 * servicio, front and back images and timestamps. The no-arg constructor leaves the text as empty
 * strings. The full constructor fills each field and chooses the uuid.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class ServiceDocument : Serializable {

    var uuid: String? = ""
    var numContract: String? = ""
    var numClient: String? = ""
    var numDevice: String? = ""
    var tel: String? = ""
    var servicio: String? = ""
    var createdAt = 0L
    var modifiedAt = 0L
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null

    constructor()

    /**
     * A null uuid throws NullPointerException at the !!; "" takes a generated id and other text is
     * kept. Here the images come before the timestamps, unlike the field order.
     */
    constructor(
        uuid: String?,
        numContract: String?,
        numClient: String?,
        numDevice: String?,
        tel: String?,
        servicio: String?,
        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,
        createdAt: Long,
        modifiedAt: Long,
        flag: Boolean
    ) {
        // Asegura que tenga un UUID
        if (uuid!!.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuid
        }

        this.numContract = numContract
        this.numClient = numClient
        this.numDevice = numDevice
        this.tel = tel
        this.servicio = servicio
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}
}
