/*
 * Clears status bits 0x80, 0x01 and 0x40, sets 0x20, saves the message through ChatRepository,
 * then passes it to the wrapped callback. A null message skips all of this.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage

class UpdateStatusLambda(
    private val callback: Function1<ChatMessage, Unit>
) : Function1<ChatMessage?, Unit> {

    override operator fun invoke(chatMessage: ChatMessage?) {
        chatMessage?.let {
            // For example, status 0xC1 becomes 0x00 after the three clears, and 0x20 after the
            // final or.
            it.status = it.status and 0x80.inv()
            it.status = it.status and 1.inv()
            it.status = it.status and 0x40.inv()
            it.status = it.status or 0x20
            ChatRepository.getInstance().saveMessage(it)

            callback.invoke(it)
        }
    }
}
