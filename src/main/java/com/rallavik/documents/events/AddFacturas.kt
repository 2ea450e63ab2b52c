/*
 * Carries one FactDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.FactDocument

data class AddFacturas(
    val fact: FactDocument
)
