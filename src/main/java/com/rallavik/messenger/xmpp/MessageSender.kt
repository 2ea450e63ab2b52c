package com.rallavik.messenger.xmpp

import com.orhanobut.logger.Logger
import android.util.Base64
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.util.encoding.toHex
import com.rallavik.messenger.utils.BackupUtils
import java.io.File
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.chat.events.NewMessageEvent
import com.rallavik.messenger.chat.events.TypingEvent
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.xmpp.extensions.DeleteExtension
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import com.rallavik.messenger.chat.events.UpdateMessageEvent
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.ResultCallback
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.extensions.ContactExtension
import com.rallavik.messenger.xmpp.extensions.DisplayedExtension
import com.rallavik.messenger.xmpp.extensions.ReceivedExtension
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.google.android.libraries.places.api.model.Place
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.StanzaListener
import com.rallavik.messenger.voip.webrtc.CallSignaling
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jxmpp.jid.EntityBareJid
import org.jivesoftware.smack.chat2.Chat
import org.jivesoftware.smack.chat2.ChatManager as SmackChatManager
import android.os.Handler
import android.os.Looper
import com.rallavik.messenger.cache.ChatStore
import com.rallavik.messenger.chat.events.DestroyMessageEvent
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.FileHelper

/** The same sender under its other name. */
typealias MessageManager = MessageSender

/**
 * Sends and receives the 1:1 messages. Outgoing messages are stored first (status 2, sending),
 * then their bodies are encrypted with the recipient's public key and sent with a stream
 * management ack listener (markMessageSent marks them sent). Incoming "chat.message" stanzas are
 * decrypted with the own private key, stored, dispatched to the open chat and notified, and
 * answered with a received marker; incoming markers update the status of the own messages.
 * It is also the upload listener of attachment messages.
 */
class MessageSender private constructor() : ResultCallback {

    interface SendCallback {
        fun onSuccess()
    }

    var connection: XMPPTCPConnection? = null

    /** The server acknowledged the stanza: the message with that id is marked sent. */
    val sentAckListener = StanzaListener { stanza -> markMessageSent(stanza.stanzaId) }

    private val incomingListener = StanzaListener { stanza -> onIncoming(stanza as Message) }

    private val downloadWaiters = HashMap<String, () -> Unit>()

    init {
        // A download may end before its message is stored: a waiting download marks it once it is.
        ChatRepository.getInstance().addObserver(object : ChatRepository.ChatMessageObserver {
            override fun onMessage(message: ChatMessage) { if (synchronized(downloadWaiters) { message.id in downloadWaiters }) markDownloaded(message.id) }
        })
    }

    private val licenseLevel: Int
        get() = SessionManager.getInstance().cachedState

    fun getChat(jid: EntityBareJid): Chat? = connection?.let { SmackChatManager.getInstanceFor(it).chatWith(jid) }

    /**
     * Called once a connection is authenticated: incoming chat messages are listened to on it, one
     * at a time in the order the server delivers them, and the stored messages that never reached
     * the server are sent again.
     */
    fun onConnectionReady(connection: XMPPTCPConnection) {
        if (this.connection !== connection) {
            this.connection?.removeSyncStanzaListener(incomingListener)
            this.connection = connection
            connection.addSyncStanzaListener(incomingListener, MessageTypeFilter.CHAT)
        }
        ChatRepository.getInstance().subscribeToDialogs { pending -> pending.forEach { resendMessage(it) } }
        destroyExpired()
    }

    //region outgoing
    fun sendText(chat: RallavikChat, body: String, replyId: String?) {
        val message = ChatMessage.createTextMessage(UniqueIdGenerator.generateId(), chat.id, chat.remoteJid,
                chat.localJid, body, SyncedClock.getInstance().getCurrentTime().toString(), true,
                SessionManager.getInstance().displayName, 2, chat.selfDestructionConfig())
        if (!replyId.isNullOrEmpty()) {
            message.replyToMessageId = replyId
        }
        send(chat, message, null)
    }

    fun sendMessage(chat: RallavikChat, text: String) = sendText(chat, text, null)

    fun sendContact(chat: RallavikChat, name: String, number: String, replyId: String?) {
        ChatMessage.createContactMessage(UniqueIdGenerator.generateId(), chat, SyncedClock.getInstance().getCurrentTime().toString(),
                true, SessionManager.getInstance().displayName, 2, name, number) { message, attachment ->
            if (!replyId.isNullOrEmpty()) message.replyToMessageId = replyId
            ChatRepository.getInstance().addAttachment(attachment)
            send(chat, message, null)
        }
    }

    /**
     * Stores the new message, shows it as the chat's last one, then sends it: 1:1 messages go
     * through outgoingMessageTask, room messages through GroupChatManager.
     */
    fun send(chat: RallavikChat, message: ChatMessage, callback: SendCallback?) {
        ChatRepository.getInstance().dispatchMessage(message)
        ChatManager2.getInstance().updateLastMessage(chat, message)
        callback?.onSuccess()
        sendStored(chat, message)
    }

    private fun sendStored(chat: RallavikChat, message: ChatMessage) {
        if (chat.chatType == 1) outgoingMessageTask(message) else GroupChatManager.getInstance().dialogCheck(message)
    }

    /** Sends a stored message again (after a reconnect or a failed send). */
    fun resendMessage(message: ChatMessage) {
        val chat = ChatManager2.getInstance().getChat(message.remoteJid) ?: return
        sendStored(chat, message)
    }

    fun saveAttachmentMessage(chat: RallavikChat, message: ChatMessage, attachment: Attachment, callback: SendCallback?) {
        attachment.messageId = message.id
        attachment.dialogId = chat.id
        message.status = message.status or 0x20 // the sender's file is here: present, as a download leaves it
        ChatRepository.getInstance().addAttachment(attachment)
        ChatRepository.getInstance().dispatchMessage(message)
        ChatManager2.getInstance().updateLastMessage(chat, message)
        callback?.onSuccess()
    }

    /** The server has the message: "sending" (2) becomes "sent" (4, one check), as DeliveryStatusCallback makes "received" (8). */
    fun markMessageSent(stanzaId: String) {
        ChatRepository.getInstance().subscribeToMessage(stanzaId) { stored ->
            stored.status = (stored.status and 2.inv()) or 4
            updateStoredMessage(stored, true)
        }
    }

    fun updateStoredMessage(message: ChatMessage, notify: Boolean) = updateStoredMessage(message, notify, false)

    fun updateStoredMessage(message: ChatMessage, notify: Boolean, refreshChat: Boolean) {
        ChatRepository.getInstance().saveMessage(message)
        if (notify) EventBus.getDefault().post(UpdateMessageEvent(message))
        if (refreshChat) ChatManager2.getInstance().getChat(message.remoteJid)?.let { ChatManager2.getInstance().updateLastMessage(it, message) }
    }

    /** Sends a plain signaling payload (WebRTC) as the body of a chat message. */
    fun sendStanza(payload: String, to: EntityBareJid) {
        val stanza = SignalingMessage(payload).build()
        stanza.setTo(to)
        sendSafely(stanza)
    }

    /** Tells the contact which of the own details it may show (flags of ContactConfigActivity). */
    fun sendNotificationMode(jid: JidRallavik, mode: Int) {
        val stanza = MessageBuilder(body = "chat.contact").addSubtype("chat.message").build()
        stanza.addExtension(ContactExtension(mode))
        stanza.setTo(jid.entityBareJid)
        sendSafely(stanza)
    }

    /** Shares a place: its name, address and position travel as a location attachment. */
    fun sendLocation(chat: RallavikChat, place: Place, replyId: String?) {
        ChatMessage.createLocationMessage(UniqueIdGenerator.generateId(), chat.id, chat.remoteJid, chat.localJid,
                chat.selfDestructionConfig(), SyncedClock.getInstance().getCurrentTime().toString(), true,
                SessionManager.getInstance().displayName, 2, place.name ?: "", place.address ?: "",
                place.latLng?.latitude.toString(), place.latLng?.longitude.toString(), false) { message, attachment ->
            if (!replyId.isNullOrEmpty()) message.replyToMessageId = replyId
            ChatRepository.getInstance().addAttachment(attachment)
            send(chat, message, null)
        }
    }

    /**
     * Sends the photo [file], encrypted, as an image message ([watermark] and [aspectRatio] travel
     * in its media data, [description] as its caption, its thumbnail, made from the plain photo as
     * VideoSender makes a video's, for the rows of both sides); the upload then sends the message.
     */
    fun sendImage(file: File, watermark: Boolean, chat: RallavikChat, aspectRatio: Float, description: String, replyId: String?) {
        val thumbnail = FileHelper.toUrl(file.absolutePath)
        CryptoHelper.encryptFile(file) { encrypted, password ->
            val bytes = encrypted.readBytes()
            val sha256 = BackupUtils.sha256(bytes, 0, bytes.size)?.toHex()
            val hash = String(Base64.encode(sha256?.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
            ChatMessage.createCloudPhotoMessage(UniqueIdGenerator.generateId(), chat, chat.remoteJid, chat.localJid,
                    SyncedClock.getInstance().getCurrentTime().toString(), true, SessionManager.getInstance().displayName, 2,
                    encrypted.name, hash, encrypted.absolutePath, thumbnail, description, password, watermark, aspectRatio) { message, attachment ->
                if (!replyId.isNullOrEmpty()) message.replyToMessageId = replyId
                saveAttachmentMessage(chat, message, attachment, null)
                UploadManager.getInstance().upload(message.id, encrypted, this)
            }
        }
    }

    /** A screenshot was taken in a chat with self-destructing messages: the contact is told. */
    fun sendSelfDestruct(chat: RallavikChat) = sendScreenshotNotice(chat) { stanza ->
        stanza.setTo(chat.remoteJid.entityBareJid)
        sendSafely(stanza)
    }

    /** Stores the own screenshot notice in [chat] and hands the screenshot stanza to [send]. */
    fun sendScreenshotNotice(chat: RallavikChat, send: ((Message) -> Unit)?) {
        val type = if (chat.chatType == 1) Message.Type.chat else Message.Type.groupchat
        val session = SessionManager.getInstance()
        send?.invoke(ScreenshotMessage(type, session.nickname, "chat.screenshot", session.cachedState).build())
        val notice = ChatMessage.createYouScreenshotMessage(UniqueIdGenerator.generateId(), chat.id, chat.remoteJid,
                SyncedClock.getInstance().getCurrentTime().toString())
        ChatManager2.getInstance().storeMessage(notice)
        ChatManager2.getInstance().updateLastMessage(chat, notice)
    }

    /** An own call ended unanswered: the contact gets the missed call notice. */
    fun sendCallEnded(chat: RallavikChat, video: Boolean) {
        send(chat, ChatMessage.createNotificationVoiceCall(UniqueIdGenerator.generateId(), chat.id, chat.remoteJid,
                SyncedClock.getInstance().getCurrentTime().toString(), video), null)
    }

    /** Typing started: the contact gets the "composing" chat state (ChatPresenter sends "active" 5 s later). */
    fun requestPresence(jid: JidRallavik) {
        sendSafely(ComposingMessage(Message.Type.chat, SessionManager.getInstance().nickname, licenseLevel).build().apply { setTo(jid.entityBareJid) })
    }

    /** The chat is paused: the contact gets the "paused" chat state. */
    fun unsubscribePresence(jid: JidRallavik) {
        sendSafely(PausedStateMessage(Message.Type.chat, licenseLevel).build().apply { setTo(jid.entityBareJid) })
    }

    fun subscribePresence(jid: JidRallavik) {
        sendSafely(Presence(Presence.Type.subscribe).apply { setTo(jid.entityBareJid) })
    }

    /** Chat opened: the contact gets the "active" chat state. */
    fun sendPresence(jid: EntityBareJid) {
        sendSafely(ActiveChatStateMessage(Message.Type.chat, licenseLevel).build().apply { setTo(jid) })
    }

    /** Chat left: the contact gets the "gone" chat state. */
    fun markAsDelivered(jid: JidRallavik) {
        sendSafely(GoneStateMessage(Message.Type.chat, licenseLevel).build().apply { setTo(jid.entityBareJid) })
    }

    /** A read-once message was opened: it is marked read and its sender is told. */
    fun markAsDelivered(message: ChatMessage) {
        message.status = message.status or 0x200
        ChatRepository.getInstance().saveMessage(message)
        markAsRead(message)
    }

    fun markChatAsRead(chat: RallavikChat) {
        ChatRepository.getInstance().subscribeToDialog(chat.id) { markAsRead(it) }
    }

    fun markAsRead(message: ChatMessage) {
        ChatRepository.getInstance().markAsRead(message.id)
        sendReadAck(message)
    }

    /** Sends the displayed marker once; DisplayedMarkerListener records the server's ack. */
    fun sendReadAck(message: ChatMessage) {
        if (!message.isMine) destroyAfterTimer(message)
        if (message.isMine || (message.status and 0x2000) != 0) return
        sendMarker(DisplayedMarkerMessage(Message.Type.chat, message.id, licenseLevel).build(), message.remoteJid, DisplayedMarkerListener)
    }

    /** "Delete for all" of the delete dialog (ChatPresenter.sendReadReceipts): the contact deletes message [id] too. */
    fun markDisplayed(jid: JidRallavik, id: String) {
        sendSafely(DeleteMessage(Message.Type.chat, id, licenseLevel).build().apply { setTo(jid.entityBareJid) })
    }

    /** Sends the received marker once; ReceivedMarkerListener records the server's ack. */
    fun sendReceivedAck(message: ChatMessage) {
        if (message.isMine || (message.status and 0x1000) != 0) return
        sendMarker(ReceivedMarkerMessage(Message.Type.chat, message.id, licenseLevel).build(), message.remoteJid, ReceivedMarkerListener)
    }

    /** Confirmed delete of the delete dialog (ChatPresenter.sendReadReceipts): the own copy of [message] is deleted. */
    fun sendAck(message: ChatMessage, forAll: Boolean, unused: Boolean) {
        ChatManager2.getInstance().deleteMessage(message.id) { }
    }

    private fun sendMarker(stanza: Message, to: JidRallavik, ackListener: StanzaListener) {
        stanza.setTo(to.entityBareJid)
        try {
            connection?.addStanzaIdAcknowledgedListener(stanza.stanzaId, ackListener)
        } catch (e: Exception) {
            Logger.w("no stream management ack for marker ${stanza.stanzaId}")
        }
        sendSafely(stanza)
    }

    private fun sendSafely(stanza: Stanza) {
        try {
            val conn = connection ?: throw IllegalStateException("not connected")
            conn.sendStanza(stanza)
        } catch (e: Exception) {
            Logger.e(e, "send failed")
            ConnectionManager.getInstance().testConnection(true)
        }
    }
    //endregion

    //region attachments (upload listener) and downloads
    /** Runs [block] for a downloaded attachment once its message, stored now or later, is marked downloaded. */
    fun awaitMessage(id: String, block: () -> Unit) {
        synchronized(downloadWaiters) { downloadWaiters[id] = block }
        markDownloaded(id)
    }

    private fun markDownloaded(id: String) = ChatRepository.getInstance().subscribeToMessage(id) { message ->
        val block = synchronized(downloadWaiters) { downloadWaiters.remove(id) } ?: return@subscribeToMessage
        message.status = message.status or 0x20
        ChatRepository.getInstance().saveMessage(message)
        block()
    }

    fun cancelMessage(id: String) {
        synchronized(downloadWaiters) { downloadWaiters.remove(id) }
    }

    /** Upload finished: [message] is the message id; the attachment message is sent. */
    override fun onMessageResult(message: String) {
        ChatRepository.getInstance().subscribeToMessage(message) { stored ->
            ChatManager2.getInstance().getChat(stored.remoteJid)?.let { sendStored(it, stored) }
        }
    }

    override fun onCodeResult(code: Int, message: String) {
        Logger.i("upload $message: $code")
    }

    /** Upload failed: the message with id [request] is marked as a stopped transfer (0x80 off, 0x40 on), not as sent; its other flags stay. */
    override fun onPairResult(request: String, response: String) {
        ChatRepository.getInstance().subscribeToMessage(request) { stored ->
            stored.status = (stored.status and 0x80.inv()) or 0x40
            updateStoredMessage(stored, true)
        }
    }

    fun onPairResult(jid: JidRallavik, id: String) = onPairResult(id, jid.getBareJidString())
    //endregion

    //region incoming
    private fun onIncoming(message: Message) {
        val from = message.from?.asEntityBareJidIfPossible() ?: return
        val subtype = message.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace)?.subtype
        when (subtype) {
            "chat.message" -> if (message.body != null) receiveMessage(from, message)
            "chat.marker" -> receiveMarker(from, message)
            "chat.signaling" -> message.body?.let { CallSignaling.instance.onMessageReceived(
                    message.getExtension<DelayInformation>(DelayInformation.ELEMENT, DelayInformation.NAMESPACE), from, it) }
            "chat.message.delete" -> message.getExtension<DeleteExtension>(DeleteExtension.defaultElementName, DeleteExtension.defaultNamespace)?.let {
                ChatManager2.getInstance().deleteMessage(it.id) { deleted -> if (deleted != null) EventBus.getDefault().post(DeleteMessages(arrayListOf(it.id))) }
            }
            "chat.state" -> ChatManager2.getInstance().getChat(JidRallavik(from))?.let { chat ->
                val state = (message.getExtension(ChatStateExtension.NAMESPACE) as ChatStateExtension?)?.chatState
                // 1 typing, 2 recording, 0 none: ChatActivity and the chats tab show it
                chat.state = if (message.getExtension("http://jabber.org/protocol/recording") != null) 2 else if (state == ChatState.composing) 1 else 0
                EventBus.getDefault().post(TypingEvent(chat))
            }
            "chat.screenshot" -> ChatManager2.getInstance().getChat(JidRallavik(from))?.let { chat ->
                val notice = ChatMessage.createScreenshotMessage(message.stanzaId, chat.id, chat.remoteJid,
                        ApplicationSingleton.getInstance().getString(R.string.ChatMessageScreenshot).format(chat.name),
                        SyncedClock.getInstance().getCurrentTime().toString())
                ChatManager2.getInstance().storeMessage(notice)
                ChatManager2.getInstance().updateLastMessage(chat, notice)
            }
        }
    }

    private fun receiveMessage(from: EntityBareJid, message: Message) {
        val remote = JidRallavik(from)
        if (ChatRepository.getInstance().hasMessage(message.stanzaId)) return
        val local = SessionManager.getInstance().account?.jid ?: return
        val chat = ChatManager2.getInstance().getChat(remote)
                ?: ChatManager2.getInstance().createChat(local, remote)
        val chatMessage = try {
            ChatMessage.buildChatMessageFromStanza(chat, message)
        } catch (e: Exception) {
            Logger.e(e, "undecryptable message ${message.stanzaId} from $from")
            return
        }
        // the open chat and the displayed marker's ack change the count on other threads
        synchronized(chat) { ChatManager2.getInstance().updateUnreadCount(chat, chat.unreadCount + 1) }
        ChatManager2.getInstance().updateLastMessage(chat, chatMessage)
        // after the chat's row, so that the chats tab, reloading on this, reads them
        ChatRepository.getInstance().dispatchMessage(chatMessage)
        EventBus.getDefault().post(NewMessageEvent(chatMessage))
        if (ApplicationSingleton.getCurrentChat()?.id != chat.id) {
            NotificationHelper.notifyNewMessage(chat, chatMessage)
        }
        sendReceivedAck(chatMessage)
    }

    private fun receiveMarker(from: EntityBareJid, message: Message) {
        val remote = JidRallavik(from)
        val delay = message.getExtension<DelayInformation>(DelayInformation.ELEMENT, DelayInformation.NAMESPACE)
        message.getExtension<ReceivedExtension>(ReceivedExtension.elementName, ReceivedExtension.namespace)?.let {
            ChatRepository.getInstance().subscribeToMessage(it.id, DeliveryStatusCallback(delay, remote, it.id))
        }
        message.getExtension<DisplayedExtension>(DisplayedExtension.defaultElementName, DisplayedExtension.defaultNamespace)?.let {
            val date = delay?.stamp?.time?.toString() ?: SyncedClock.getInstance().getCurrentTime().toString()
            // markDisplayed only fills an existing marker row: the displayed marker may be handled
            // before the received one has made it, so the row is made here if missing.
            ChatRepository.getInstance().subscribeToMessage(it.id) { stored ->
                ChatRepository.getInstance().updateStatus(it.id, from, 0x10)
                ChatRepository.getInstance().markDisplayed(remote, it.id, date)
                if (stored.isMine) {
                    destroyAfterTimer(stored)
                    stored.status = stored.status or 0x10
                    updateStoredMessage(stored, true)
                }
            }
        }
    }
    //endregion

    //region self-destruction
    private val destroyer = Handler(Looper.getMainLooper())
    private val destroyRunnable = Runnable { destroyExpired() }

    /**
     * A self-destructing [message] (timer of 1 s to 1 week) was read (by the own user, or by the
     * contact for an own message): its destruction date is stored and the timer set.
     */
    fun destroyAfterTimer(message: ChatMessage) {
        if (message.selfDestruction !in 1..604800) return
        ChatRepository.getInstance().updateTimestamp(message.id, ChatUtils.getCurrentTimeMillis() + message.selfDestruction * 1000L)
        armDestruction()
    }

    /**
     * Destroys the messages whose time ran out: marked deleted in the store (open chats get
     * DeleteMessages), their dates dropped, the chat list's previews recomputed; then
     * DestroyMessageEvent for each and the timer set for the next one.
     */
    fun destroyExpired() {
        val expired = ChatRepository.getInstance().listPendingIds()
        if (expired.isNotEmpty()) {
            ChatRepository.getInstance().markMessagesDeleted(expired, "0")
            ChatRepository.getInstance().saveBatch(expired)
            ChatManager2.getInstance().refreshOnLoad(object : ChatStore.ChatListCallback {
                override fun onChatsLoaded(chats: List<RallavikChat>) {
                    expired.forEach { EventBus.getDefault().post(DestroyMessageEvent(it)) }
                }
            })
        }
        armDestruction()
    }

    /** The timer runs until the earliest stored destruction date. */
    private fun armDestruction() {
        val next = ChatRepository.getInstance().getPendingIds()
        destroyer.removeCallbacks(destroyRunnable)
        if (next.size >= 2) destroyer.postDelayed(destroyRunnable, maxOf(0L, next[1].toLong() - ChatUtils.getCurrentTimeMillis()))
    }
    //endregion

    companion object {
        private val INSTANCE = MessageSender()

        @JvmStatic
        fun getInstance(): MessageSender = INSTANCE

        @JvmStatic
        @get:JvmName("instance")
        val instance: MessageSender
            get() = INSTANCE

        @JvmStatic
        fun getSingleton(): MessageSender = INSTANCE

        @JvmStatic
        fun saveAttachmentMessage(sender: MessageSender, chat: RallavikChat, message: ChatMessage, attachment: Attachment, callback: SendCallback?) =
                sender.saveAttachmentMessage(chat, message, attachment, callback)
    }
}
