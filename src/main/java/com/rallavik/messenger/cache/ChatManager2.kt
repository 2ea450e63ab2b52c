package com.rallavik.messenger.cache

import com.rallavik.messenger.cache.settings.JidPreferences
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.xmpp.JidRallavik
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The same chat-list store, as some callers name it. */
typealias ChatManager = ChatManager2

typealias ChatDependencies = ChatManager2

/**
 * The chats (dialogs) of the app: chats read from the dialog store are kept in memory by bare
 * jid; messages go to the message repository, participants to the participant cache and the
 * per-contact settings to jid_info. The code also names it ChatDependencies.
 */
class ChatManager2 private constructor() {

    private val chats = ConcurrentHashMap<String, RallavikChat>()
    private val dialogs get() = ChatDatabase.getDialogStore()
    private val settings get() = ChatDatabase.getJidInfoDatabase()
    private val participants get() = CachedParticipantRepository.getInstance()
    private val messages get() = ChatRepository.getInstance()

    companion object ChatDependencies {
        @get:JvmName("instanceValue")
        val instance = ChatManager2()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun instance() = instance

        @JvmStatic
        fun get() = instance
    }

    /**
     * The chat with this contact or room, from memory or the dialog store; null when none. One read
     * from the store does not replace the chat another thread added meanwhile (whose renames it would miss).
     */
    fun getChat(jid: JidRallavik): RallavikChat? =
        chats[jid.bareJidString] ?: dialogs.getChat(jid)?.let { chats.putIfAbsent(jid.bareJidString, it) ?: it }

    fun findChat(jid: JidRallavik): RallavikChat? = getChat(jid)

    /** The chat with this dialog id. */
    fun findChat(dialogId: String?): RallavikChat? {
        if (dialogId == null) return null
        return chats.values.firstOrNull { it.id == dialogId }
            ?: dialogs.findChat(dialogId)?.let { chats.putIfAbsent(it.remoteJid.bareJidString, it) ?: it }
    }

    fun createChat(localJid: JidRallavik, jid: JidRallavik): RallavikChat =
        RallavikChat.createChat(localJid, jid).also { addChat(it) }

    fun addChat(chat: RallavikChat) {
        dialogs.addChat(chat)
        chats[chat.remoteJid.bareJidString] = chat
    }

    fun addChatWithParticipant(chat: RallavikChat) = addChat(chat)

    fun saveChat(chat: RallavikChat) = addChat(chat)

    /** Removes the dialog row of the chat. */
    fun updateChat(chat: RallavikChat) {
        dialogs.updateChat(chat)
        chats.remove(chat.remoteJid.bareJidString)
    }

    fun renameChat(chat: RallavikChat, name: String) {
        dialogs.renameChat(chat, name)
        chat.name = name
    }

    fun updateLastMessage(chat: RallavikChat, message: ChatMessage?) = dialogs.updateLastMessage(chat, message)

    fun setLastMessage(chat: RallavikChat, message: ChatMessage?) = updateLastMessage(chat, message)

    fun setChatPinned(chat: RallavikChat, unreadCount: Int) = dialogs.setUnreadCount(chat, unreadCount)

    fun updateUnreadCount(chat: RallavikChat, unreadCount: Int) = dialogs.setUnreadCount(chat, unreadCount)

    /** Self-destruction timer of the chat, in seconds (-1 off). */
    fun setChatPosition(chat: RallavikChat, seconds: Int) = dialogs.setDestructionTimer(chat, seconds)

    /** Dialog type: 3 left/removed room, 4 room creation failed; the chat held in memory takes it too. */
    fun setChatStatus(chat: RallavikChat, status: Int) {
        dialogs.updateChatType(chat, status)
        chats[chat.remoteJid.bareJidString]?.chatType = status
    }

    fun updateRoomStatus(chat: RallavikChat, status: Int) = setChatStatus(chat, status)

    fun setClearedTime(chat: RallavikChat, time: Long) = dialogs.updateSyncDate(chat, time)

    /** The time of the last office-hours auto reply in the chat. */
    fun setChatTimestamp(chat: RallavikChat, time: String) = dialogs.updateAutoRepliedAt(chat, time)

    /** The room's last activity, given in seconds, kept as the chat's sync date. */
    fun setLastActivity(chat: RallavikChat, seconds: Long) = dialogs.updateSyncDate(chat, seconds * 1000)

    fun clearMessages(chat: RallavikChat) = ChatDatabase.getMessageDatabase().deleteChatMessages(chat)

    /**
     * Stores a new message (the notices of rooms and the unread marker go through here too): it is
     * inserted, handed to the message observers and shown as its chat's last message.
     */
    fun storeMessage(message: ChatMessage) {
        messages.dispatchMessage(message)
        findChat(message.dialogId)?.let { updateLastMessage(it, message) }
    }

    /** A stored message changed (opened, status): its row is updated, the chat's preview too. */
    fun saveMessage(message: ChatMessage) {
        messages.saveMessage(message)
        findChat(message.dialogId)?.let { updateLastMessage(it, message) }
    }

    /** Looks the message up by id, deletes it, puts the chat's previous message back as its last one, and hands the message (null if unknown) to the callback. */
    fun deleteMessage(id: String, callback: (ChatMessage?) -> Unit) {
        messages.subscribeToMessage(id) { message: ChatMessage? ->
            if (message != null) {
                messages.deleteMessage(message)
                findChat(message.dialogId)?.let { updateLastMessage(it, messages.getLastMessage(it.id)) }
            }
            callback(message)
        }
    }

    /** Date of the chat's last stored message, 0 if none. */
    fun getLastSeenTime(id: String): Long = messages.getLastMessage(id)?.date?.toLongOrNull() ?: 0L

    fun getMessages(jid: JidRallavik, lastKnownDate: String, function: (CopyOnWriteArrayList<ChatMessage>?) -> Unit) =
        messages.fetchMessages(jid, lastKnownDate, function)

    fun observeMessages(id: String, function: (ChatMessage) -> Unit) = messages.subscribeToMessage(id, function)

    fun loadChats(callback: ChatStore.ChatListCallback) {
        dialogs.loadAll(object : ChatStore.ChatListCallback {
            override fun onChatsLoaded(chats: List<RallavikChat>) {
                chats.forEach { this@ChatManager2.chats[it.remoteJid.bareJidString] = it }
                callback.onChatsLoaded(chats)
            }
        })
    }

    fun loadChatList(callback: ChatStore.ChatListCallback) = loadChats(callback)

    /** Reloads the chats with their last messages. */
    fun refreshOnLoad(callback: ChatStore.ChatListCallback?) {
        dialogs.loadAllAndUpdate(object : ChatStore.ChatListCallback {
            override fun onChatsLoaded(chats: List<RallavikChat>) {
                this@ChatManager2.chats.clear()
                chats.forEach { this@ChatManager2.chats[it.remoteJid.bareJidString] = it }
                callback?.onChatsLoaded(chats)
            }
        })
    }

    fun refreshDialogs() = refreshOnLoad(null)

    /** Empties the previews and unread counts of every dialog and forgets the chats in memory. */
    fun clearAll2() {
        dialogs.clearAll()
        chats.clear()
    }

    /** Forgets the participants held in memory. */
    fun clearAll() = participants.clearAll()

    fun getParticipants(dialogId: String, function: (ArrayList<Participant>) -> Unit) =
        participants.getParticipants(dialogId, function)

    fun getParticipant(dialogId: String, jid: JidRallavik, function: (Participant?) -> Unit) =
        participants.getParticipant(dialogId, jid, function)

    fun findParticipant(dialogId: String, jid: JidRallavik, function: (Participant?) -> Unit) =
        getParticipant(dialogId, jid, function)
    fun loadParticipantRole(dialogId: String, jid: JidRallavik?, callback: ParticipantRepository.ParticipantCallback) { if (jid != null) getParticipant(dialogId, jid) { p -> p?.let { callback.onProgress(it.role) }; callback.onUpdate() } }

    fun onParticipantLoaded(participant: Participant) = participants.onParticipantLoaded(participant)

    fun loadParticipants(chat: RallavikChat, jid: JidRallavik) = participants.loadParticipants(chat, jid)

    fun removeParticipant(dialogId: String, jid: JidRallavik) = participants.removeParticipant(dialogId, jid)

    fun markChanged(participant: Participant) = participants.markChanged(participant)

    fun updateParticipant(participant: Participant) = markChanged(participant)

    fun updateRole(participant: Participant) = participants.updateRole(participant)

    fun setChatName(jid: String, nick: String) = settings.setChatName(jid, nick)

    fun setChatFlag(chat: RallavikChat, flag: Boolean) = settings.setChatFlag(chat, flag)

    fun setChatTitle(jid: String, ringtonePath: String) = settings.setChatTitle(jid, ringtonePath)

    fun setChatKey(jid: String, channel: String) = settings.setChatKey(jid, channel)

    fun getChatKey(jid: String): String = settings.getChatKey(jid)

    fun getChatSettings(jid: String): JidPreferences = settings.getChatRecord(jid)

    /** Notification privacy of the contact (notifications_privacy). */
    fun getCallCount(jid: String): Int = settings.getChatFlag(jid)

    fun setCallCount(jid: String, count: Int) = settings.setChatCount(jid, count)
}
