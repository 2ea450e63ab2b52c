/*
 * Carries one IneDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.IneDocument

data class AddIne(
    val ine: IneDocument
)
