package com.rallavik.documents.model

import com.rallavik.documents.util.InputValidator
import java.io.Serializable

/**
 * Fields start null, so the no-argument constructor leaves uuid null. The other constructor always
 * sets it.
 */
class HealthInsuranceDocument : Serializable {

    var uuid: String? = null
    var policyNumber: String? = null
    var holderName: String? = null
    var insurer: String? = null
    var plan: String? = null
    var coverage: String? = null
    var startDate: String? = null
    var endDate: String? = null
    var frontImage: ByteArray? = null
    var backImage: ByteArray? = null
    var createdAt = 0L
    var updatedAt = 0L

    constructor()
    /**
     * An empty uuidHealtInsurance is replaced by a generated id. A null one cannot be passed.
     */
    constructor(
        uuidHealtInsurance: String,
        policyNumber: String?,
        holderName: String?,
        insurer: String?,
        plan: String?,
        coverage: String?,
        startDate: String?,
        endDate: String?,
        frontImage: ByteArray?,
        backImage: ByteArray?,
        createdAt: Long,
        updatedAt: Long
    ) {

        // Genera el uuid con INSTANCE
        if (uuidHealtInsurance.isEmpty()) {
            this.uuid = InputValidator.generateUuid()
        } else {
            this.uuid = uuidHealtInsurance
        }

        this.policyNumber = policyNumber
        this.holderName = holderName
        this.insurer = insurer
        this.plan = plan
        this.coverage = coverage
        this.startDate = startDate
        this.endDate = endDate
        // Image arrays are stored by reference, not copied.
        this.frontImage = frontImage
        this.backImage = backImage
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    // Recibe el indicador sin guardarlo
    fun setFlag(flag: Boolean) {}
}
