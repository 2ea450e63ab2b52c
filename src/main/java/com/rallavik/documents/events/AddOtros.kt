/*
 * Carries one OtherDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.OtherDocument

data class AddOtros(
    val other: OtherDocument
)
