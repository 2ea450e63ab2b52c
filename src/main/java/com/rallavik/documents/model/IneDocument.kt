/*
 * Models an Ine record as a Serializable object. It holds claveElector, personal data, address,
 * state, municipality, location, section, issue and folio, plus front and back images. Every
 * property is public and mutable. The no-arg constructor leaves them null with timestamps at 0.
 * The full constructor copies its eighteen arguments in order and chooses the uuid.
 */
package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

class IneDocument : Serializable {
    var uuid: String? = null
    var claveElector: String? = null
    var fullName: String? = null
    /**
     * age is kept as text, so no numeric range is enforced; any string, including an empty one, is
     * stored.
     */
    var age: String? = null
    var gender: String? = null
    var address: String? = null
    var expeditionDate: String? = null
    var expirationDate: String? = null
    var state: String? = null
    var municipality: String? = null
    var location: String? = null
    var section: String? = null
    var issue: String? = null
    var folio: String? = null
    var imgFrontal: ByteArray? = null
    var imgTrasera: ByteArray? = null
    var createdAt = 0L
    var modifiedAt = 0L

    constructor()
    /**
     * Arguments map one to one onto the same-named fields. Swapping two neighbouring String?
     * arguments still compiles and stores them in the wrong properties. An empty uuidIne makes the
     * constructor generate an id.
     */
    constructor(
        uuidIne: String,
        claveElector: String?,
        fullName: String?,
        age: String?,
        gender: String?,
        address: String?,
        expeditionDate: String?,
        expirationDate: String?,
        state: String?,
        municipality: String?,
        location: String?,
        section: String?,
        issue: String?,
        folio: String?,
        imgFrontal: ByteArray?,
        imgTrasera: ByteArray?,
        createdAt: Long,
        modifiedAt: Long
    ) {

        // Genera el uuid con INSTANCE
        if (uuidIne.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidIne
        }

        this.claveElector = claveElector
        this.fullName = fullName
        this.age = age
        this.gender = gender
        this.address = address
        this.expeditionDate = expeditionDate
        this.expirationDate = expirationDate
        this.state = state
        this.municipality = municipality
        this.location = location
        this.section = section
        this.issue = issue
        this.folio = folio
        this.imgFrontal = imgFrontal
        this.imgTrasera = imgTrasera
        this.createdAt = createdAt
        this.modifiedAt = modifiedAt
    }

    // Recibe el indicador sin guardarlo
    fun reset(flag: Boolean) {}

}
