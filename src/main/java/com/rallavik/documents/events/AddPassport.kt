/*
 * Carries one PassportDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.PassportDocument

data class AddPassport(
    val passport: PassportDocument
)
