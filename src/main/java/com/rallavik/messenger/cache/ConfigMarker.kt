/*
 * Declares the app-level message repository contract: message, attachment, marker and dialog
 * operations, mostly addressed by message id, dialog id or jid. The subscribe methods,
 * loadAttachment and fetchMessages hand their results to callbacks instead of returning them. Many
 * members match SyncMarker members in name and parameters, such as markDisplayed, markReceived,
 * joinRoom, hasMessage and markMessagesDeleted.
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
 * The message repository the app works with (ChatRepository): messages, attachments, markers
 * and dialogs, cached in memory over the message store.
 */
interface ConfigMarker {
    fun dispatchMessage(chatMessage: ChatMessage)
    fun markDisplayed(from: JidRallavik, id: String, date: String)
    fun markReceived(from: JidRallavik, messageId: String, date: String)
    fun reset()
    fun clearStore()
    fun deleteMessage(chatMessage: ChatMessage)
    fun sendStanza(packet: Stanza)
    fun joinRoom(id: String, roomJID: JidRallavik, groupName: String)
    fun removeServerConfirmation(stanzaId: String)
    fun deletePendingMarker(id: String)
    fun saveBatch(messages: ArrayList<String>)
    fun removeById(id: String)
    fun markMessagesDeleted(oldTask: ArrayList<String>, dialogId: String)
    fun deleteDialog(rallavikChat: RallavikChat)
    /**
     * The attachment reaches the caller through the callback, so code that needs it must continue
     * inside that function.
     */
    fun loadAttachment(id: String, function: (Attachment) -> Unit)
    fun subscribeToProgress(function: (Int) -> Unit)
    fun subscribeToCount(function: (Int) -> Unit)
    fun hasMessage(id: String): Boolean
    fun findIdByStanzaId(stanzaId: String): String
    fun getMarkers(id: String): ArrayList<MessageMarker>
    fun getLastMessage(dialogId: String): ChatMessage?
    fun subscribeToPendingMarkers(callback: (ArrayList<PendingMarker>) -> Unit)
    fun getImageAndVideoMessages(dialogId: String): List<ChatMessage>
    fun markAsRead(messageId: String)
    /**
     * Unlike SyncMarker.fetchMessages, this callback takes a nullable list, so callers must handle
     * null as well as an empty list.
     */
    fun fetchMessages(jid: JidRallavik, lastKnownDate: String, function: (CopyOnWriteArrayList<ChatMessage>?) -> Unit)
    fun getPendingIds(): ArrayList<String>
    /**
     * The sender here is an EntityBareJid, while SyncMarker.updateStatus takes a JidRallavik, so
     * forwarding between the two needs a conversion.
     */
    fun updateStatus(messageId: String, from: EntityBareJid, status: Int)
    fun listPendingIds(): ArrayList<String>
    fun listStanzaIds(): ArrayList<String>
    fun listDialogIds(): ArrayList<String>
    fun updateTimestamp(id: String, deliveryDate: Long)
    fun saveAttachment(attachment: Attachment)
    fun saveMessage(chatMessage: ChatMessage)
    fun getTimestamp(id: String): Long
    fun addAttachment(attachment: Attachment)
    fun subscribeToDialogs(function: (ArrayList<ChatMessage>) -> Unit)
    fun linkMessageToJid(messageId: String, jid: String)
    fun subscribeToDialog(dialogId: String, function: (ChatMessage) -> Unit)
    fun subscribeToMessage(id: String, function: (ChatMessage) -> Unit)
}
