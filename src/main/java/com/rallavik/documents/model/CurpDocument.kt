/*
 * Holds one CurpDocument record: a number, a name and a date as nullable strings, two optional
 * image byte arrays and two Long timestamps, and it can go through Java serialization. The full
 * constructor copies its arguments in and generates a uuid only when it is passed an empty one.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class CurpDocument : Serializable {

    var uuid: String? = null

    var numCurp: String? = null
    var fullName: String? = null
    var expeditionDate: String? = null

    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null

    var createdAt: Long = 0
    var modifiedAt: Long = 0

    /**
     * Leaves uuid and every text and image field null and both timestamps at zero until they are
     * assigned.
     */
    constructor() {
    }

    constructor(
        uuidCurp: String,

        numCurp: String?,
        fullName: String?,
        expeditionDate: String?,

        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,

        createdAt: Long,
        modifiedAt: Long
    ) {
        // An empty id means a new document, so a fresh one is generated
        if (uuidCurp.isEmpty()){
            this.uuid = InputValidator.generateUuid()
        }else {
            this.uuid = uuidCurp
        }
        this.numCurp = numCurp
        this.fullName = fullName
        this.expeditionDate = expeditionDate
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    fun reset(reset: Boolean) {

    }
}
