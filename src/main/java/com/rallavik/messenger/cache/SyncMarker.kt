/*
 * Declares the message store contract over an SQLCipher SQLiteDatabase: table creation and
 * clearing, message and attachment rows, delivery and display markers, queued stanza XML, pending
 * markers and scheduled destructions. Most members work on rows by message, stanza or dialog id.
 * Lookups that can find nothing return nullable values or pass a nullable value to a callback, as
 * findLastMessage, getMarker and getMessageById do.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.MessageMarker
import com.rallavik.messenger.chat.model.PendingMarker
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.xmpp.JidRallavik
import net.sqlcipher.database.SQLiteDatabase
import org.jivesoftware.smack.packet.Stanza
import org.jxmpp.jid.EntityBareJid
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The message store on the chat database (MessageDatabase): tables, rows and queues of messages,
 * attachments, markers and destructions.
 */
interface SyncMarker {
    /**
     * Only initialize, createTables and clearTables receive the database handle; every other
     * member works without one.
     */
    fun initialize(db: SQLiteDatabase)
    fun countMessages(function: (Int) -> Unit)
    fun findLastMessage(dialogId: String): ChatMessage?
    fun getMarkersForMessage(id: String): ArrayList<MessageMarker>
    fun getStanzaXml(stanzaId: String): String
    fun hasMessage(id: String): Boolean
    fun markAsRead(messageId: String)
    fun deletePendingMarker(id: String)
    fun createTables(db: SQLiteDatabase)
    fun getQueuedStanzaXmls(): ArrayList<String>
    fun getNextDestruction(): ArrayList<String>
    fun updateMessage(chatMessage: ChatMessage)
    /**
     * Reports its outcome as a Boolean, unlike clearDatabase, which takes no handle and returns
     * nothing.
     */
    fun clearTables(db: SQLiteDatabase): Boolean
    fun queueMessageInsert(chatMessage: ChatMessage)
    fun resetMediaStatus()
    fun markReceived(from: JidRallavik, messageId: String, date: String)
    fun setVideoPath(absolutePath: String, messageId: String)
    fun getIncomingUnreadMessages(function: (ArrayList<ChatMessage>) -> Unit)
    fun saveStanzaConfirmation(packet: Stanza)
    fun getImageAndVideoMessages(dialogId: String): List<ChatMessage>
    fun updateStatus(messageId: String, jid: JidRallavik, status: Int)
    fun getLastIncomingDate(id: String): Long
    fun getExpiredMessageIds(): ArrayList<String>
    fun updateAttachment(attachment: Attachment)
    fun addDefaultMarker(messageId: String, jid: String)
    fun deleteUnreadMessages(dialogId: String)
    fun getUnsentOutgoingMessages(function: (ArrayList<ChatMessage>) -> Unit)
    fun getUnreadMessageForDialog(dialogId: String, function: (ChatMessage?) -> Unit)
    fun markDisplayed(from: JidRallavik, id: String, date: String)
    fun setAudioPath(absolutePath: String, messageId: String)
    fun joinRoom(id: String, roomJID: JidRallavik, groupName: String)
    fun getAllDestructions(): ArrayList<String>
    fun markDeleted(id: String)
    fun getMessageById(id: String, function: (ChatMessage?) -> Unit)
    fun getPendingMarkers(callback: ((ArrayList<PendingMarker>) -> Unit))
    fun insertAttachment(attachment: Attachment)
    /**
     * Answers only whether a marker exists for this message and jid pair; getMarker returns the
     * marker itself, or null.
     */
    fun hasMarker(messageId: String, jid: JidRallavik): Boolean
    fun setAttachmentPath(absolutePath: String, messageId: String, messageType: String)
    /**
     * Destructions pair a message id with a Long date; getNextDestruction, getAllDestructions,
     * getExpiredMessageIds and removeDestructions work on lists of message ids.
     */
    fun scheduleDestruction(id: String, date: Long)
    fun deleteMessage(chatMessage: ChatMessage)
    fun deleteChatMessages(rallavikChat: RallavikChat)
    fun markMessagesDeleted(oldTask: ArrayList<String>, dialogId: String)
    fun clearDatabase()
    fun removeDestructions(messages: ArrayList<String>)
    fun getAttachmentsForMessage(id: String, function: (Attachment?) -> Unit)
    /**
     * The callback gets a non-null list, which can be passed straight on to a
     * ConfigMarker.fetchMessages callback, since that one accepts a nullable list.
     */
    fun fetchMessages(jid: JidRallavik, lastKnownDate: String, function: (CopyOnWriteArrayList<ChatMessage>) -> Unit)
    fun countUnreadSenders(function: (Int) -> Unit)
    fun removeServerConfirmation(stanzaId: String)
    fun getMarker(messageId: String, jid: JidRallavik): MessageMarker?
    fun addPendingMarker(messageId: String, from: EntityBareJid, type: Int)
}
