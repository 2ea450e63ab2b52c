/*
 * Queued marker holding a message id, a bare-jid recipient and an integer marker type.
 */
package com.rallavik.messenger.chat.model

import org.jxmpp.jid.EntityBareJid

data class PendingMarker(
    val messageId: String,
    val to: EntityBareJid,
    val type: Int
)
