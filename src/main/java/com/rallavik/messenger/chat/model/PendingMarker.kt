package com.rallavik.messenger.chat.model

import q.d.a.e_2

/**
 * Data class: markers with the same messageId, target and type are equal.
 */
data class PendingMarker(
    val messageId: String,
    val to: e_2,
    val type: Int
)
