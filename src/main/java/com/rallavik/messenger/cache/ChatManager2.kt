package com.rallavik.messenger.cache

import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.database.DialogStore
import com.rallavik.messenger.database.JidInfoDatabase
import com.rallavik.messenger.xmpp.JidRallavik
import java.util.concurrent.CopyOnWriteArrayList

/** The same chat-list store, as some callers name it. */
typealias ChatManager = ChatManager2
typealias ChatDependencies = ChatManager2

/**
 * The chat list: dialogs (DialogStore), per-jid settings (JidInfoDatabase), messages
 * (ChatRepository) and group participants (CachedParticipantRepository) behind one entry point.
 */
class ChatManager2(
    private val dialogs: DialogStore,
    private val settings: JidInfoDatabase,
) {

    companion object {
        private val shared: ChatManager2 by lazy {
            ChatManager2(ChatDatabase.getDialogStore(), ChatDatabase.getJidInfoDatabase())
        }

        @get:JvmName("sharedInstance")
        val instance: ChatManager2 get() = shared

        fun instance(): ChatManager2 = shared

        fun getInstance(): ChatManager2 = shared

        fun get(): ChatManager2 = shared
    }

    /** Written ChatManager2.ChatDependencies by some callers: the same store. */
    object ChatDependencies {
        @get:JvmName("sharedInstance")
        val instance: ChatManager2 get() = shared

        fun getInstance(): ChatManager2 = shared
    }

    private val messages: ChatRepository get() = ChatRepository.getInstance()

    private val participants: CachedParticipantRepository get() = CachedParticipantRepository.getInstance()

    fun getChat(jid: JidRallavik): RallavikChat? = dialogs.getChat(jid)

    fun findChat(dialogId: String): RallavikChat? = dialogs.findChat(dialogId)

    fun findChat(jid: JidRallavik): RallavikChat? = dialogs.getChat(jid)

    /** A new 1:1 chat with remoteJid, stored before it is returned. */
    fun createChat(localJid: JidRallavik, remoteJid: JidRallavik): RallavikChat {
        val chat = RallavikChat.createChat(localJid, remoteJid)
        dialogs.addChat(chat)
        return chat
    }

    fun addChat(chat: RallavikChat) = dialogs.addChat(chat)

    fun saveChat(chat: RallavikChat) = dialogs.addChat(chat)

    /** Stores the chat and loads its participant (the remote jid) into the participant cache. */
    fun addChatWithParticipant(chat: RallavikChat) {
        dialogs.addChat(chat)
        participants.loadParticipants(chat, chat.remoteJid)
    }

    /** Removes the chat's row from the list (DialogStore.updateChat deletes by dialog id). */
    fun updateChat(chat: RallavikChat) = dialogs.updateChat(chat)

    fun renameChat(chat: RallavikChat, name: String) {
        dialogs.renameChat(chat, name)
        chat.name = name
    }

    fun updateRoomStatus(chat: RallavikChat, status: Int) = dialogs.updateChatType(chat, status)

    fun clearMessages(chat: RallavikChat) = messages.deleteDialog(chat)

    fun setLastMessage(chat: RallavikChat, message: ChatMessage?) = dialogs.updateLastMessage(chat, message)

    fun updateLastMessage(chat: RallavikChat, message: ChatMessage?) = dialogs.updateLastMessage(chat, message)

    fun setClearedTime(chat: RallavikChat, time: Long) = dialogs.updateSyncDate(chat, time)

    fun updateUnreadCount(chat: RallavikChat, count: Int) = dialogs.setUnreadCount(chat, count)

    fun setChatPinned(chat: RallavikChat, count: Int) = dialogs.setUnreadCount(chat, count)

    /** Mute flag. */
    fun setChatFlag(chat: RallavikChat, muted: Boolean) = settings.setChatFlag(chat, muted)

    /** Self-destruction time of the chat's messages (-1 none, 604801 read-n-go). */
    fun setChatPosition(chat: RallavikChat, value: Int) = dialogs.setDestructionTimer(chat, value)

    fun getChatSettings(jid: String) = settings.getChatRecord(jid)

    /** Date of the chat's last stored message, 0 if none. */
    fun getLastSeenTime(id: String): Long = messages.getLastMessage(id)?.date?.toLongOrNull() ?: 0L

    fun setChatTitle(jid: String, ringtone: String) = settings.setChatTitle(jid, ringtone)

    fun setChatKey(jid: String, channel: String) = settings.setChatKey(jid, channel)

    fun getChatKey(jid: String): String = settings.getChatKey(jid)

    fun getCallCount(jid: String): Int = settings.getChatFlag(jid)

    fun setCallCount(jid: String, count: Int) = settings.setChatCount(jid, count)

    /** Refills every chat's last-message preview from the message store. */
    fun refreshDialogs() = dialogs.loadAllAndUpdate(null)

    fun refreshOnLoad(callback: ChatStore.ChatListCallback?) = dialogs.loadAllAndUpdate(callback)

    fun loadChats(callback: ChatStore.ChatListCallback) = dialogs.loadAll(callback)

    fun loadChatList(callback: ChatStore.ChatListCallback) = dialogs.loadAll(callback)

    fun clearAll() = dialogs.clearAll()

    /** Start-up's reset of the dialogs (ApplicationSingleton.resetDialogs): the same clearing. */
    fun clearAll2() = dialogs.clearAll()

    fun getMessages(jid: JidRallavik, since: String, callback: (CopyOnWriteArrayList<ChatMessage>?) -> Unit) =
        messages.fetchMessages(jid, since, callback)

    fun saveMessage(message: ChatMessage) = messages.saveMessage(message)

    /** A new message: stored, handed to the message observers, and shown as its chat's last message. */
    fun storeMessage(message: ChatMessage) {
        messages.dispatchMessage(message)
        findChat(message.dialogId)?.let { dialogs.updateLastMessage(it, message) }
    }

    /** Deletes the message and puts the chat's previous message back as its last one. */
    fun deleteMessage(message: ChatMessage) {
        messages.deleteMessage(message)
        findChat(message.dialogId)?.let { dialogs.updateLastMessage(it, messages.getLastMessage(it.id)) }
    }

    /** Looks the message up by id, deletes it, and hands it (null if unknown) to the callback. */
    fun deleteMessage(id: String, callback: (ChatMessage?) -> Unit) {
        messages.subscribeToMessage(id) { message: ChatMessage? ->
            if (message != null) deleteMessage(message)
            callback(message)
        }
    }

    fun getParticipants(dialogId: String, callback: (ArrayList<Participant>) -> Unit) =
        participants.getParticipants(dialogId, callback)

    fun getParticipant(dialogId: String, jid: JidRallavik, callback: (Participant?) -> Unit) =
        participants.getParticipant(dialogId, jid, callback)

    fun onParticipantLoaded(participant: Participant) = participants.onParticipantLoaded(participant)
}
