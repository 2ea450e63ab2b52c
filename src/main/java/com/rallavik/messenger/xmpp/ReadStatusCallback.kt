/*
 * Sets bit 0x1000 on a found message's status and saves it; a null message is ignored.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage

internal object ReadStatusCallback : (ChatMessage?) -> Unit {
    override fun invoke(message: ChatMessage?) {
        if (message != null) {
            message.status = message.status or 0x1000
            ChatRepository.getInstance().saveMessage(message)
        }
    }
}
