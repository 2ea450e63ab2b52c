/*
 * Callback on a possibly null ChatMessage that clears status bit 0x80, sets bit 0x40 and saves the
 * message through ChatRepository. A null message is ignored.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage

object MarkSentLambda : Function1<ChatMessage?, Unit> {
    override fun invoke(chatMessage: ChatMessage?) {
        chatMessage?.let {
            // The clear runs before the set, so a status of 0x81 ends as 0x41.
            it.status = it.status and 0x80.inv()
            it.status = it.status or 0x40
            ChatRepository.getInstance().saveMessage(it)
        }
    }
}
