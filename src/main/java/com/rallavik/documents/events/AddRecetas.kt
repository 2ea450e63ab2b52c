/*
 * Carries one PrescriptionDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.PrescriptionDocument

data class AddRecetas(
    val prescription: PrescriptionDocument
)
