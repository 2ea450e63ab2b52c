/*
 * Carries one CurpDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.CurpDocument

data class AddCurp(
    val curp: CurpDocument
)
