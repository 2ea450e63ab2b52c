/*
 * Carries one VisaDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.VisaDocument

data class AddVisa(
    val visa: VisaDocument
)
