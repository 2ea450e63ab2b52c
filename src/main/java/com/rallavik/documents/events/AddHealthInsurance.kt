/*
 * Carries one HealthInsuranceDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.HealthInsuranceDocument

data class AddHealthInsurance(
    val healthInsurance: HealthInsuranceDocument
)
