/*
 * Puts a per-JID message cache and observer fan-out in front of MessageDatabase, and passes most
 * other calls straight to it. Messages fetched for a bare JID are kept in a MessageHistory
 * together with the date they were loaded for. Dispatch, save and delete change that cached list
 * alongside the store, while store changes that can touch any JID drop the whole cache. Incoming
 * messages are also pushed to one observer per bare JID and to every globally registered observer.
 * The marker helpers judge displayed or received state only from markers that do not belong to the
 * signed-in account.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.MessageMarker
import com.rallavik.messenger.chat.model.PendingMarker
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.database.MessageDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.cache.history.MessageHistory
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.replace
import com.rallavik.messenger.xmpp.JidRallavik
import org.jxmpp.jid.EntityBareJid
import org.jivesoftware.smack.packet.Stanza
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// message store repository with in memory cache
class ChatRepository private constructor(private val store: MessageDatabase) : ConfigMarker {

    //cache in memory messages
    private var cacheByJid = mutableMapOf<String, MessageHistory>()
    /**
     * Holds at most one observer per bare JID. Registering another observer for the same JID
     * replaces the earlier one.
     */
    private val observersByJid: HashMap<String, ChatMessageObserver> = hashMapOf()
    // observers notified of every dispatched message
    private val observers: ConcurrentHashMap<ChatMessageObserver, ChatMessageObserver> = ConcurrentHashMap()

    companion object Factory {
        // Renames the JVM getter so it does not clash with the getInstance function declared
        // below, which has the same JVM signature.
        @get:JvmName("instanceValue")
        val instance = ChatRepository(ChatDatabase.getMessageDatabase())

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun instance() = instance

        @JvmStatic
        fun get() = instance

        /** The companion itself, under the name callers use. */
        val factory: Factory
            get() = this
    }

    /**
     * Steps run in this order: append to the cached list (only when a history for the JID already
     * exists), queue the store insert, then notify the JID's observer and finally every global
     * observer.
     */
    override fun dispatchMessage(chatMessage: ChatMessage) {
        // add to the cache if one exists for this jid
        cacheByJid[chatMessage.remoteJid.bareJidString]?.messages?.add(chatMessage)
        // update database
        store.queueMessageInsert(chatMessage)
        observersByJid[chatMessage.remoteJid.bareJidString]?.onMessage(chatMessage)
        // The map's iterator is weakly consistent, so observers added or removed during dispatch
        // do not make the loop throw.
        observers.entries.iterator().forEach {
            with(it) { value.onMessage(chatMessage) }
        }
    }

    // replace the cached copy of the message
    private fun updateCache(message: ChatMessage) {
        cacheByJid[message.remoteJid.bareJidString]?.apply {
            // Builds a new CopyOnWriteArrayList from the result of replace, matched on message id,
            // and assigns it to the history. Readers still holding the old list keep seeing the
            // old contents.
            messages = CopyOnWriteArrayList(messages.replace(message) { it.id == message.id })
        }
    }

    override fun markDisplayed(from: JidRallavik, id: String, date: String) {
        store.markDisplayed(from, id, date)
    }

    override fun markReceived(from: JidRallavik, messageId: String, date: String) {
        store.markReceived(from, messageId, date)
    }

    /**
     * Wipes the database first and then the in-memory cache, so a later fetchMessages cannot serve
     * messages the store no longer has.
     */
    override fun reset() {
        store.clearDatabase()
        clearCache()
    }

    fun clearCache() {
        cacheByJid.clear()
    }

    override fun clearStore() {
        store.resetMediaStatus()
    }

    override fun deleteMessage(chatMessage: ChatMessage) {
        // update cache
        cacheByJid[chatMessage.remoteJid.bareJidString]?.messages?.remove(chatMessage)
        // delete entry from database
        store.deleteMessage(chatMessage)
    }


    override fun sendStanza(packet: Stanza) {
        store.saveStanzaConfirmation(packet)
    }

    override fun joinRoom(id: String, roomJID: JidRallavik, groupName: String) {
        store.joinRoom(id, roomJID, groupName)
    }

    override fun removeServerConfirmation(stanzaId: String) {
        store.removeServerConfirmation(stanzaId)
    }

    override fun deletePendingMarker(id: String) {
        store.deletePendingMarker(id)
    }

    /**
     * These store changes can touch messages of any JID, so the whole cache is dropped and the
     * next fetchMessages reloads from the store. removeById, markMessagesDeleted and
     * deleteDialog follow the same rule.
     */
    override fun saveBatch(messages: ArrayList<String>) {
        store.removeDestructions(messages)
        clearCache()
    }

    /**
     * The lookup plus putIfAbsent makes a repeated registration of the same observer a no-op.
     */
    fun addObserver(observer: ChatMessageObserver) {
        if (observers[observer] == null)
            observers.putIfAbsent(observer, observer)
    }

    fun removeJidObserver(jid: JidRallavik) {
        observersByJid.remove(jid.bareJidString)
    }

    override fun removeById(id: String) {
        store.markDeleted(id)
        clearCache()
    }

    override fun markMessagesDeleted(oldTask: ArrayList<String>, dialogId: String) {
        store.markMessagesDeleted(oldTask, dialogId)
        clearCache()

    }

    override fun deleteDialog(rallavikChat: RallavikChat) {
        store.deleteChatMessages(rallavikChat)
        clearCache()
    }

    fun removeObserver(observer: ChatMessageObserver) {
        observers.remove(observer)
    }

    /**
     * A null attachment from the store is dropped, so the callback runs only when one exists.
     */
    override fun loadAttachment(id: String, function: (Attachment) -> Unit) {
        store.getAttachmentsForMessage(id) { it?.let(function) }
    }

    /** The message's attachment, or null for a message without one (a text): the callback runs either way. */
    fun getAttachment(id: String, function: (Attachment?) -> Unit) = store.getAttachmentsForMessage(id, function)

    interface ChatMessageObserver {
        fun onMessage(message: ChatMessage)
    }

    override fun subscribeToProgress(function: (Int) -> Unit) {
        store.countUnreadSenders(function)
    }

    override fun subscribeToCount(function: (Int) -> Unit) {
        store.countMessages(function)
    }

    /**
     * Compares each marker's jid with the signed-in account's bare JID. When there is no account,
     * the right side is null, so every marker with a non-null jid passes.
     */
    private class SelfExcludingReceiptFilter private constructor() : (MessageMarker) -> Boolean {
        override fun invoke(marker: MessageMarker) = isNotSelf(marker)
        fun isNotSelf(marker: MessageMarker) =
            marker.jid != SessionManager.SessionHolder.getInstance().account?.jid?.bareJidString

        companion object {
            val instance = SelfExcludingReceiptFilter()
        }
    }

    override fun hasMessage(id: String): Boolean {
        return store.hasMessage(id)
    }

    override fun findIdByStanzaId(stanzaId: String) =
        store.getStanzaXml(stanzaId)

    fun addJidObserver(jid: JidRallavik, observer: ChatMessageObserver) {
        observersByJid.put(jid.bareJidString, observer)
    }

    override fun getMarkers(id: String) = store.getMarkersForMessage(id)

    override fun getLastMessage(dialogId: String): ChatMessage? {
        return store.findLastMessage(dialogId)
    }

    override fun subscribeToPendingMarkers(callback: (ArrayList<PendingMarker>) -> Unit) {
        store.getPendingMarkers(callback)
    }

    override fun getImageAndVideoMessages(dialogId: String): List<ChatMessage> {
        return store.getImageAndVideoMessages(dialogId)
    }

    override fun markAsRead(messageId: String) {
        store.markAsRead(messageId)
    }

    /**
     * The cache is served only when the stored lastKnownDate equals the argument. For example, a
     * history loaded for date A, queried with date B, goes to the store; the rows returned are
     * appended and the history's date becomes B.
     */
    override fun fetchMessages(
        jid: JidRallavik,
        lastKnownDate: String,
        function: (CopyOnWriteArrayList<ChatMessage>?) -> Unit
    ) {
        // check if we already have cache
        if (cacheByJid.isNotEmpty()) {
            // only use cache if it was loaded for the same date
            val cache = cacheByJid[jid.bareJidString]
            if (cache != null && cache.lastKnownDate == lastKnownDate) {
                function(cache.messages)
                return

            }
        }
        store.fetchMessages(jid, lastKnownDate) {
            // A null result leaves the cache untouched, but the callback still receives null.
            if (it != null) {
                if (cacheByJid[jid.bareJidString] == null) {
                    cacheByJid[jid.bareJidString] = MessageHistory(it, lastKnownDate)
                } else {
                    cacheByJid[jid.bareJidString]?.apply {
                        messages.addAll(it)
                        // update last known date
                        this.lastKnownDate = lastKnownDate
                    }
                }
            }
            function(it)

        }
    }

    override fun getPendingIds(): ArrayList<String> {
        return store.getNextDestruction()
    }

    override fun updateStatus(messageId: String, from: EntityBareJid, status: Int) {
        store.updateStatus(messageId, JidRallavik(from), status)
    }

    override fun listPendingIds(): ArrayList<String> {
        return store.getExpiredMessageIds()
    }

    override fun listStanzaIds(): ArrayList<String> {
        return store.getAllDestructions()
    }

    fun removeCacheByJid(jid: JidRallavik) {
        if (cacheByJid[jid.bareJidString] != null) {
            cacheByJid.remove(jid.bareJidString)
        }
    }

    /**
     * Returns true only when at least one marker is not from the signed-in account and every such
     * marker has a display time. For example, the own marker plus two others, one with
     * timeDisplayed null, gives false. Only the own marker gives false as well.
     */
    fun isDisplayed(id: String): Boolean {
        var hasMarked = false
        var markedDate = true
        val markers = ChatDatabase.getMessageDatabase().getMarkersForMessage(id)
        // first filter markers

        // check marked for time attribute
        markers.asSequence().filter(SelfExcludingMarkerFilter.instance)
            .forEach { marker ->
                hasMarked = true
                markedDate = markedDate && marker.timeDisplayed != null
            }
        return hasMarked && markedDate
    }

    /**
     * Same rule as isDisplayed, applied to timeReceived: at least one foreign marker, all of them
     * with a receive time.
     */
    fun isReceived(id: String): Boolean {
        var hasMarked = false
        var markedDate = true
        val markers = ChatDatabase.getMessageDatabase().getMarkersForMessage(id)
        // first filter markers

        // check marked for time attribute
        markers.asSequence().filter(SelfExcludingReceiptFilter.instance)
            .forEach { marker ->
                hasMarked = true
                markedDate = markedDate && marker.timeReceived != null
            }
        return hasMarked && markedDate
    }

    private class SelfExcludingMarkerFilter private constructor() : (MessageMarker) -> Boolean {
        override fun invoke(marker: MessageMarker) = isNotSelf(marker)
        fun isNotSelf(marker: MessageMarker) =
            marker.jid != SessionManager.SessionHolder.getInstance().account?.jid?.bareJidString

        companion object {
            val instance = SelfExcludingMarkerFilter()
        }
    }



    override fun listDialogIds(): ArrayList<String> {
        return store.getQueuedStanzaXmls()
    }

    /**
     * Walks the flat list of destructions, in which a message id is followed by its destruction
     * time in milliseconds. The remaining time is that entry minus now. For example, a time of
     * now+3000 returns 3000. When the id is absent, the sender's selfDestruction seconds are used,
     * so 30 gives 30000.
     */
    fun getSelfDestructionDelay(chatMessage: ChatMessage): Int {
        // pairs of message id and destruction time
        val nextTaskData = instance.listStanzaIds()
        if (nextTaskData.size > 0)
            for (i in 0 until nextTaskData.size) {
                if (nextTaskData[i].contentEquals(chatMessage.id)) {
                    val offset = ChatUtils.getCurrentTimeMillis()
                    val millis = nextTaskData[i + 1].toLong() - offset
                    // A difference outside the Int range makes toInt throw a
                    // NumberFormatException.
                    return millis.toString().toInt()
                }
            }
        // default value set by sender
        return chatMessage.selfDestruction * 1000
    }

    override fun updateTimestamp(id: String, deliveryDate: Long) {
        store.scheduleDestruction(id, deliveryDate)
    }

    override fun saveAttachment(attachment: Attachment) {
        store.updateAttachment(attachment)
    }

    /**
     * The cache is updated before the store, and only when a history for the message's JID is
     * already loaded.
     */
    override fun saveMessage(chatMessage: ChatMessage) {
        // update in-memory cache
        updateCache(chatMessage)
        // update persistence
        store.updateMessage(chatMessage)
    }

    fun updateMessage(chatMessage: ChatMessage) = saveMessage(chatMessage)

    override fun getTimestamp(id: String): Long {
        return store.getLastIncomingDate(id)
    }

    override fun addAttachment(attachment: Attachment) {
        store.insertAttachment(attachment)
    }

    override fun subscribeToDialogs(function: (ArrayList<ChatMessage>) -> Unit) {
        store.getUnsentOutgoingMessages(function)
    }

    override fun linkMessageToJid(messageId: String, jid: String) {
        store.addDefaultMarker(messageId, jid)
    }

    /**
     * A null result from the store is skipped, so the callback only ever sees a message.
     * subscribeToMessage below follows the same rule.
     */
    override fun subscribeToDialog(dialogId: String, function: (ChatMessage) -> Unit) {
        store.getUnreadMessageForDialog(dialogId) { it?.let(function) };
    }

    override fun subscribeToMessage(id: String, function: (ChatMessage) -> Unit) {
        store.getMessageById(id) { it?.let(function) };

    }
}
