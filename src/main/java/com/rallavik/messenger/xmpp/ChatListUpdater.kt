package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage

internal class ChatListUpdater(private val list: ArrayList<ChatMessage>) : Runnable {

    override fun run() {
        // The list goes to markMessagesDeleted before saveBatch stores the same messages, then the chats
        // are refreshed.
        ChatRepository.getInstance().markMessagesDeleted(ArrayList(list.map { it.id }), "0")
        ChatRepository.getInstance().saveBatch(ArrayList(list.map { it.id }))
        ChatManager2.getInstance().refreshOnLoad(null)
    }
}
