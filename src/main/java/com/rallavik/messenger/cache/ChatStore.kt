/*
 * Declares storage for chats and their messages, labels, state, timestamps, unread counts and
 * pinned order, keyed by JidRallavik or dialog id. Loading and observing return nothing and hand
 * results to a ChatListCallback, so implementations may answer later.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.xmpp.JidRallavik

interface ChatStore {
    fun getChat(jid: JidRallavik): RallavikChat

    fun addChat(chat: RallavikChat)

    fun updateChatState(chat: RallavikChat, state: Int)

    fun updateChatTimestamp(chat: RallavikChat, time: Long)

    fun addMessage(chat: RallavikChat, message: ChatMessage)

    fun setChatLabel(chat: RallavikChat, label: String?)

    fun loadChats(callback: ChatListCallback)

    fun clearAll()

    fun removeChat(chat: RallavikChat)

    fun removeMessage(chat: RallavikChat, message: ChatMessage)

    fun removeChatLabel(chat: RallavikChat, label: String)

    fun observeChats(callback: ChatListCallback)

    fun reset()

    fun updateChat(chat: RallavikChat)

    fun setUnreadCount(chat: RallavikChat, unreadCount: Int)

    /**
     * Nullable, unlike getChat, so callers must handle a dialog id with no matching chat.
     */
    fun findChat(dialogId: String): RallavikChat?

    fun deleteChat(chat: RallavikChat)

    fun setPinnedOrder(chat: RallavikChat, order: Int)

    /**
     * Receives the chat list produced by loadChats and observeChats.
     */
    interface ChatListCallback {
        fun onChatsLoaded(chats: List<RallavikChat>)
    }
}
