/*
 * Carries one ServiceDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.ServiceDocument

data class AddServicios(
    val service: ServiceDocument
)
