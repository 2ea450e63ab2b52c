/*
 * Callback that stores a new unread-messages entry for the given chat, with a fresh unique id and
 * a timestamp 500 ms before time. If a message was found and belongs to this chat, that message is
 * first removed by id.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat

internal class UnreadMarkerCallback(private val chat: RallavikChat, private val time: Long) : (ChatMessage?) -> Unit {
    override fun invoke(message: ChatMessage?) {
        if (message == null) {
            // message not in cache, add empty unread message
            val unreadMessage = ChatMessage.createUnreadMessages(UniqueIdGenerator.generateId(), chat, time - 500)
            ChatManager2.getInstance().storeMessage(unreadMessage)
        } else {
            // A found message from another dialog is left in place; the entry is still stored.
            if (message.dialogId == chat.id) {
                ChatRepository.getInstance().removeById(message.id)
            }
            val unreadMessage = ChatMessage.createUnreadMessages(UniqueIdGenerator.generateId(), chat, time - 500)
            ChatManager2.getInstance().storeMessage(unreadMessage)
        }
    }
}
