/*
 * Carries one CarInsuranceDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.CarInsuranceDocument

data class AddCarInsurance(
    val carInsurance: CarInsuranceDocument
)
