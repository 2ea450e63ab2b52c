/*
 * Callback that sets bits 0x2000 and 0x10 on a found message's status, saves it, and passes the
 * chat's unread count minus one to setChatPinned; a null message is ignored.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage

internal object DisplayedStatusCallback : (ChatMessage?) -> Unit {
    override fun invoke(message: ChatMessage?) {
        if (message != null) {
            message.status = message.status or 0x2000
            message.status = message.status or 0x10

            // save message state
            ChatRepository.getInstance().saveMessage(message)

            val chat = ChatManager2.getInstance().getChat(message.remoteJid)

            if (chat != null) {
                // The count is read and passed while the chat's monitor is held.
                synchronized(chat) { ChatManager2.getInstance().setChatPinned(chat, chat.unreadCount - 1) }
            }
        }
    }
}
