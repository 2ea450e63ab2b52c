/*
 * Binds one multi-user chat room to the app's local chat store. Construction registers this
 * handler and two status listeners on the room. Each incoming room stanza becomes stored messages,
 * notices, typing states or participant changes, and a few stanzas are sent back to the room.
 * Stanzas go from processMessage, on a background coroutine, either straight to the subject,
 * chat-state and recording handlers or through handleIncoming into handleSubtype. Those branches
 * write through the injected ChatManager2 and post EventBus events for the UI. Ordinary chat
 * messages are decrypted with the room key, saved with any attachment and counted as unread, then
 * notified or answered with an automatic reply according to the office-hours settings. Joins, bans
 * and kicks reported by the room go to the optional GroupChatListener, which must be set with
 * setGroupChatListener before anything can reach it.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.R
import com.orhanobut.logger.Logger
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CachedParticipantRepository
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.chat.events.DialogEvent
import com.rallavik.messenger.chat.events.KickMessage
import com.rallavik.messenger.chat.events.TypingEvent
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.eventbus.OnMediaProgress
import com.rallavik.messenger.network.MediaDownloader
import com.rallavik.messenger.network.ResultCallback
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.profile.db.calendar.CalendarUtils
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.officehours.data.OfficeHoursRepository
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.AutoReplyMessage
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.PhotoMessage
import com.rallavik.messenger.xmpp.ReceivedMarkerMessage
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.rallavik.messenger.xmpp.extensions.ChatState2
import com.rallavik.messenger.xmpp.extensions.DeleteExtension
import com.rallavik.messenger.xmpp.extensions.MessageTypeExtension
import com.rallavik.messenger.xmpp.extensions.PhotoExtension
import com.rallavik.messenger.xmpp.extensions.RecordingExtension
import com.rallavik.messenger.xmpp.extensions.ReplyExtension
import com.rallavik.messenger.xmpp.extensions.SelfdestructionExtension
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension

import java.io.File
import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.ParticipantStatusListener
import org.jivesoftware.smackx.muc.UserStatusListener
import org.jivesoftware.smackx.nick.packet.Nick

import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.Jid
import org.jxmpp.stringprep.XmppStringprepException
import org.jxmpp.jid.parts.Resourcepart
import org.jxmpp.jid.impl.JidCreate

/**
 * Holds the chat it serves, the Smack room and the repository that every handler writes to. The
 * constructor has side effects: init registers this object and its status listeners on the room,
 * so every handler built for a room receives that room's stanzas and status changes.
 */
class GroupChatHandler(
        val rallavikChat: RallavikChat,
        val room: MultiUserChat,
        private val mDialogsRepository: ChatManager2
) : MessageListener {

    /**
     * Null until setGroupChatListener is called. Every callback reaches it through a safe call, so
     * room events that arrive before it is set are dropped, not queued.
     */
    private var groupChatListener: GroupChatListener? = null

    init {
        // This registration makes processMessage receive every message the room delivers from now
        // on. The status listeners below react only to role, ban and join changes.
        room.addMessageListener(this)
        room.addUserStatusListener(object : UserStatusListener {
            override fun kicked(actor: Jid, reason: String) {
            }

            override fun voiceRevoked() {
            }

            // Fires when the current user is banned from the room; the room's bare address is
            // handed to the listener.
            override fun banned(actor: Jid, reason: String?) {
                groupChatListener?.onRoomBanned(room.room)
            }

            override fun membershipRevoked() {
            }

            override fun moderatorGranted() {
            }

            override fun moderatorRevoked() {
            }

            // When the current user is made owner, that user's entry is removed from the
            // participant list stored under the room's local part. Nothing happens when no account
            // is signed in.
            override fun ownershipGranted() {
                val currentUserJid = SessionHolder.getInstance().account?.jid
                if (currentUserJid != null) {
                    mDialogsRepository.removeParticipant(room.room.localpart.toString(), currentUserJid)
                }
            }

            override fun ownershipRevoked() {
            }

            override fun adminRevoked() {
            }

            override fun roomDestroyed(alternateMUC: MultiUserChat, reason: String) {
            }

            // The current user became admin. A self-admin notice with a fresh id is stored and set
            // as the chat's last message, and the participant list is reloaded for the current
            // user's jid. Returns early without a signed-in account; the !! requires
            // createAdminMeMessage to return a message here.
            override fun adminGranted() {
                val currentUser = SessionHolder.getInstance().account
                if (currentUser == null) {
                    return
                }
                val message = ChatMessage.createAdminMeMessage(UniqueIdGenerator.nextId(), rallavikChat)
                mDialogsRepository.storeMessage(message!!)
                mDialogsRepository.updateLastMessage(rallavikChat, message)
                mDialogsRepository.loadParticipants(rallavikChat, currentUser.jid)
            }

            override fun membershipGranted() {
            }

            override fun voiceGranted() {
            }

        })
        // Subject changes are picked up from the message stream by isSubjectChange instead, so
        // this listener does nothing.
        room.addSubjectUpdatedListener { _, _ -> }
        room.addParticipantStatusListener(object : ParticipantStatusListener {
            override fun voiceGranted(participant: EntityFullJid) {
            }

            override fun voiceRevoked(participant: EntityFullJid) {
            }

            override fun ownershipRevoked(participant: EntityFullJid) {
            }

            // Another occupant was banned. Looks up the chat by the room's bare address and
            // returns if it is not known locally. The occupant's user jid is resolved from the
            // nickname resource, and the cached participant is reported as left. A stringprep
            // failure while resolving is rethrown as IllegalArgumentException from this callback.
            override fun banned(entityFullJid: EntityFullJid, actor: Jid, reason: String) {
                Logger.i("User banned " + entityFullJid.asEntityBareJidString())
                val jid = room.room.asEntityBareJidString()
                val chat: RallavikChat = mDialogsRepository.getChat(JidRallavik(jid)) ?: return

                val participant: EntityBareJid = try {
                    resolveSender(entityFullJid).entityBareJid
                } catch (e: XmppStringprepException) {
                    e.printStackTrace()
                    throw IllegalArgumentException()
                }
                CachedParticipantRepository.getInstance().getParticipant(chat.id, JidRallavik(participant)) { occupant ->
                    occupant?.apply {
                        // actor is the one who issued the ban, not the banned occupant. Comparing
                        // it with the signed-in bare jid skips the callback when the current user
                        // issued the ban.
                        val occupantJid = actor.asEntityBareJidIfPossible().toString()
                        val currentUser = SessionHolder.getInstance().account?.jid?.bareJidString
                        if (occupantJid != currentUser) {
                            groupChatListener?.onParticipantLeft(room.room, this)
                        }
                    }
                }
            }

            override fun membershipRevoked(participant: EntityFullJid) {
            }

            override fun moderatorGranted(participant: EntityFullJid) {
            }

            override fun moderatorRevoked(participant: EntityFullJid) {
            }

            override fun adminRevoked(participant: EntityFullJid) {
            }

            // Removes the occupant who was made owner from the participant list keyed by the
            // room's local part. The variable holds that local part, not a user jid.
            override fun ownershipGranted(participant: EntityFullJid) {
                val currentUserJid = room.room.localpart.toString()
                mDialogsRepository.removeParticipant(currentUserJid, resolveSender(participant))
                Logger.d("Ownership granted${resolveSender(participant)}")
            }


            // An occupant was made admin; the participant list is reloaded with that occupant's
            // resolved jid.
            override fun adminGranted(participant: EntityFullJid) {
                mDialogsRepository.loadParticipants(rallavikChat, resolveSender(participant))
            }

            override fun membershipGranted(participant: EntityFullJid) {
            }

            // Forwards the raw full jid, which is the room address plus nickname resource; it is
            // not passed through resolveSender here.
            override fun joined(participant: EntityFullJid) {
                groupChatListener?.onOccupantJoined(rallavikChat, participant)
            }

            // Same lookup as in banned, but every kicked occupant found in the participant cache
            // is reported as left, whoever did the kicking.
            override fun kicked(entityFullJid: EntityFullJid, actor: Jid, reason: String) {
                val jid = room.room.asEntityBareJidString()
                val chat: RallavikChat = mDialogsRepository.getChat(JidRallavik(jid)) ?: return

                val participant: EntityBareJid = try {
                    resolveSender(entityFullJid).entityBareJid
                } catch (e: XmppStringprepException) {
                    e.printStackTrace()
                    throw IllegalArgumentException()
                }
                CachedParticipantRepository.getInstance().getParticipant(chat.id, JidRallavik(participant)) { occupant ->
                    occupant?.apply {
                        groupChatListener?.onParticipantLeft(room.room, this)
                    }
                }

            }

            override fun left(participant: EntityFullJid) {
            }

            override fun nicknameChanged(participant: EntityFullJid, newNickname: Resourcepart) {
            }
        })
    }

    /**
     * Replaces any earlier listener; once set, it cannot be cleared through this class.
     */
    fun setGroupChatListener(groupChatListener: GroupChatListener) {
        this.groupChatListener = groupChatListener
    }

    /**
     * Work runs on GlobalScope, off the Smack delivery thread and outside any lifecycle, so two
     * messages can be handled at the same time. Only stanzas sent from a room occupant (a full
     * jid) to an entity jid are processed; all others are dropped silently.
     */
    override fun processMessage(message: Message) {
        GlobalScope.launch {
            if (message.from.isEntityFullJid() && message.to.isEntityJid()) {
                // A message that has a stanza id is checked against the store first. Echoes of the
                // user's own sent messages then only update their sent state and are not stored
                // again.
                val stanzaId = message.stanzaId
                if (stanzaId != null) {
                    // The store calls back only for a stored message: a new one is handled here.
                    if (!ChatRepository.getInstance().hasMessage(stanzaId)) handleIncoming(message) else
                    ChatRepository.getInstance().subscribeToMessage(stanzaId) { stored ->
                        if (stored != null) {
                            // A stored copy that is mine is the room reflecting our own send.
                            // Notification messages are left alone; otherwise a non-error echo
                            // marks the message sent, once. A stored message from someone else
                            // falls through untouched, so redelivered history is not saved twice.
                            if (stored.isMine) {
                                if (stored.isNotificationMessage()) {
                                    return@subscribeToMessage
                                }
                                if (message.type != Message.Type.error && !stored.isMarkedAsSent()) {
                                    // The incoming stanza id is the same id the stored message was
                                    // looked up by.
                                    MessageSender.getInstance().markMessageSent(message.stanzaId)
                                }
                                return@subscribeToMessage
                            }
                        } else {
                            handleIncoming(message)
                        }
                    }
                } else {
                    // Without a stanza id, only transient stanzas are handled: subject, chat state
                    // and recording. Subtyped payloads on this path are ignored, and so are rooms
                    // with no local chat.
                    val senderJid = JidRallavik(message.from.asEntityBareJidIfPossible())
                    mDialogsRepository.getChat(senderJid)?.let {
                        when {
                            isSubjectChange(message) -> {
                                handleSubjectChange(it, message)
                            }
                            isChatStateMessage(message) -> {
                                handleChatState(it, message)
                            }
                            isRecordingMessage(message) -> {
                                handleRecording(it, message)
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A subject with no body counts as a rename; a message that has both a body and a subject does
     * not.
     */
    private fun isSubjectChange(message: Message) = message.body == null && message.subject != null

    /**
     * Returns when the subject already equals the chat name, so repeats of the current subject
     * produce no notice. Otherwise the chat is renamed, and a notice naming who changed it is
     * stored as the last message and announced with a DialogEvent.
     */
    private fun handleSubjectChange(chat: RallavikChat, message: Message) {
        if (chat.name == message.subject) {
            return
        }

        val nickname = message.getExtension("http://jabber.org/protocol/nick") as Nick?
        val sender = resolveSender(message.from)
        // The locally stored contact name wins over the nick sent in the stanza. If both are
        // missing, the name passed to the format is null.
        val storedContact = ChatDatabase.getContactStore().getContact(sender.bareJidString)
        var participantNick: String? = storedContact?.displayName
        if (participantNick == null) {
            participantNick = nickname?.name
        }

        mDialogsRepository.renameChat(chat, message.subject)

        val body = String.format(ApplicationSingleton.getInstance().getString(R.string.MultiUserChatControllerActionChangedTitle), participantNick, message.subject)
        val notification = ChatMessage.createNotificationMessage(UniqueIdGenerator.nextId(), chat.id, chat.remoteJid, body, SyncedClock.getInstance().getCurrentTime().toString())
        mDialogsRepository.storeMessage(notification)
        mDialogsRepository.updateLastMessage(chat, notification)
        EventBus.getDefault().post(DialogEvent(chat))
    }

    /**
     * Handles new stanzas that have a stanza id. Drops stanzas from rooms with no local chat.
     * Unlike the id-less path in processMessage, subtyped stanzas are dispatched here, after which
     * the chat's last-activity time is updated.
     */
    private fun handleIncoming(message: Message) {
        val jid = resolveSender(message.from).bareJidString

        // Example: a stanza from room@conference/Ann|u7 resolves to u7@xmpp-service. If the bare
        // jid the stanza was sent to is also u7@xmpp-service, the stanza is the current user's own
        // message reflected by the room, and it is dropped.
        if (message.to.asBareJid().toString() == jid) {
            return
        }
        val senderJid = message.from.asEntityBareJidIfPossible()
        val localChat = mDialogsRepository.getChat(JidRallavik(senderJid))
        if (localChat != null) {
            when {
                isSubjectChange(message) -> {
                    handleSubjectChange(localChat, message)
                }
                isChatStateMessage(message) -> {
                    handleChatState(localChat, message)
                }
                isRecordingMessage(message) -> {
                    handleRecording(localChat, message)
                }
                hasSubtype(message) -> {
                    handleSubtype(localChat, message)
                    saveTimestamp(localChat, message)
                }
                else -> {

                }
            }
        }
    }

    /**
     * Only live chat states count. A state carrying a urn:xmpp:delay stamp comes from history
     * replay and is ignored, so old typing indicators are not shown.
     */
    private fun isChatStateMessage(message: Message): Boolean {
        val state = message.getExtension("http://jabber.org/protocol/chatstates") as ChatStateExtension?
        val delay = message.getExtension<DelayInformation>("delay", "urn:xmpp:delay")
        return state != null && delay == null
    }

    /**
     * Ignores states sent by the signed-in user. The display name comes from the stored contact,
     * then the stanza nick, otherwise an empty string.
     */
    private fun handleChatState(chat: RallavikChat, message: Message) {
        val sender = resolveSender(message.from)
        if (SessionHolder.getInstance().account?.jid?.entityBareJid != sender.entityBareJid) {
            // The non-null cast depends on isChatStateMessage having found this extension before
            // the call.
            val stateExtension = message.getExtension("http://jabber.org/protocol/chatstates") as ChatStateExtension
            val nicknameExtension = message.getExtension("http://jabber.org/protocol/nick") as Nick?
            val storedContact = ChatDatabase.getContactStore().getContact(sender.bareJidString)
            val storedNick = storedContact?.displayName
            val participantNick = storedNick ?: nicknameExtension?.name ?: ""
            val chatState = stateExtension.chatState
            showChatState(chat, participantNick, chatState)
        }
    }

    /**
     * Returns the custom message type that saveMessage branches on, or an empty string when the
     * extension or its value is missing.
     */
    private fun getMessageType(message: Message): String {
        val messageTypeExtension = message.getExtension<MessageTypeExtension>(MessageTypeExtension.defaultElementName,
                MessageTypeExtension.defaultNamespace)
        messageTypeExtension?.messageType?.let {
            return it
        }
        return ""
    }

    /**
     * Callers must check hasSubtype first, because the extension is cast without a null check.
     * Each case below is one subtype string; unknown subtypes are ignored.
     */
    private fun handleSubtype(chat: RallavikChat, message: Message) {
        val extension: ExtensionElement = message.getExtension(SubtypeExtension.elementName, SubtypeExtension.namespace)
        when ((extension as SubtypeExtension).subtype) {

            "chat.admin.granted" -> {
                (message.getExtension<ExtensionElement>(OccupantsExtension.ELEMENT_NAME, OccupantsExtension.NAMESPACE)
                        as OccupantsExtension?)?.let { occupantsExtension ->
                    (occupantsExtension.occupants as ArrayList<OccupantExtension>).forEach {
                        // A notice is written for each promoted occupant found in the cache whose
                        // role is not 2. It is the self version when the occupant is the current
                        // user; otherwise it carries the contact name or the occupant nick. Every
                        // notice takes the incoming stanza id. The chat's last message and
                        // participant list are then refreshed and a DialogEvent is posted.
                        mDialogsRepository.getParticipant(chat.id, JidRallavik(it.jid)) {
                            if (it != null && it.role != 2) {
                                val adminMessage = if (it.jid.bareJidString == SessionHolder.getInstance().account?.jid?.bareJidString) {
                                    ChatMessage.createAdminMeMessage(message.stanzaId, chat)
                                } else {
                                    val contact = ChatDatabase.getContactStore().getContact(it.jid.bareJidString)
                                    val nick = contact?.displayName ?: it.nick
                                    ChatMessage.createChangedAdminMessage(message.stanzaId, chat, nick)
                                }
                                mDialogsRepository.storeMessage(adminMessage!!)
                                mDialogsRepository.updateLastMessage(chat, adminMessage)
                                mDialogsRepository.loadParticipants(chat, it.jid)
                                EventBus.getDefault().post(DialogEvent(chat))
                            }
                        }

                    }
                }
            }

            "chat.message" -> {
                // The body is encrypted for the room. The room's keys are fetched by chat id, and
                // the body is decrypted with the private key before it is saved. Nothing is stored
                // if the key fetch fails or the body is null.
                val messageBody = message.body
                messageBody?.let { messageBody ->
                    MucKeyRepository.getInstance().fetchMucKeys(chat.id, object : MucKeyRepository.KeyCallback {
                        override fun onKeysReady(id: String, publicKey: String, privateKey: String) {
                            val messageBodyDecode = CryptoHelper.decryptWithPrivateKey(messageBody, privateKey)
                            saveMessage(chat, message, getMessageType(message), messageBodyDecode)
                        }

                        override fun onFailure() {
                        }
                    })
                }



            }

            "chat.message.delete" -> {
                handleDelete(message)
            }

            "chat.add" -> {
                // Announces new members. The adder's name comes from the stored contact, then the
                // nick extension, otherwise empty. Every listed occupant except the current user
                // and the adder is compared with the participant cache.
                val nickname = message.getExtension<Nick>("nick", "http://jabber.org/protocol/nick")
                val occupants = (message.getExtension<ExtensionElement>(OccupantsExtension.ELEMENT_NAME, OccupantsExtension.NAMESPACE)
                        as OccupantsExtension?)
                occupants?.let { occupantsExtension ->
                    val participants = occupantsExtension.occupants as ArrayList<OccupantExtension>
                    val storedContact = ChatDatabase.getContactStore().getContact(resolveSender(message.from).bareJidString)
                    val storedNick = storedContact?.displayName
                    val participantNick = storedNick ?: nickname?.name ?: ""
                    participants
                            .filter { it.jid != SessionHolder.getInstance().account?.jid?.bareJidString && it.jid != resolveSender(message.from).bareJidString }
                            .forEach { participant ->
                                mDialogsRepository.getParticipant(chat.id, JidRallavik(participant.jid)) {
                                    // A known participant only has its role synced. An unknown one
                                    // is added, its nick is stored as the chat name for its jid,
                                    // and an added-user notice is saved as the chat's last
                                    // message.
                                    if (it != null) {
                                        if (it.role != participant.role) {
                                            it.role = participant.role
                                            mDialogsRepository.updateParticipant(it)
                                        }
                                    } else {
                                        val newParticipant = Participant.createParticipant(chat.id,
                                                JidRallavik(participant.jid),
                                                participant.nick, participant.role)
                                        mDialogsRepository.onParticipantLoaded(newParticipant)
                                        mDialogsRepository.setChatName(newParticipant.jid.bareJidString, participant.nick)
                                        val message = String.format(ApplicationSingleton.getInstance().getString(R.string.MultiUserChatControllerActionAddUser),
                                                participantNick,
                                                newParticipant.nick)
                                        val pushText = ChatMessage.createNewParticipantMessage(chat, message)
                                        mDialogsRepository.storeMessage(pushText!!)
                                        mDialogsRepository.updateLastMessage(chat, pushText)
                                    }
                                }
                            }
                    // Any group photo carried in the same stanza is handled after the participant
                    // lookups have been started.
                    handlePhoto(chat, message)
                }
            }
            "chat.autoreplay" -> {
                // Stores a notice built from the ChatMessageAutoreply string with the sender's
                // name. It takes the incoming stanza id and the current synced time, and it is
                // stored through the ChatManager2 singleton, not the injected repository.
                val nickname = message.getExtension<Nick>("nick", "http://jabber.org/protocol/nick")
                val storedContact = ChatDatabase.getContactStore().getContact(resolveSender(message.from).bareJidString)
                val storedNick = storedContact?.displayName
                val participantNick = storedNick ?: nickname?.name
                val notification = String.format(ApplicationSingleton.getInstance().getString(R.string.ChatMessageAutoreply), participantNick)
                val messageReplay = ChatMessage
                        .createNotificationMessage(message.stanzaId,
                                chat.id,
                                chat.remoteJid,
                                notification,
                                SyncedClock.getInstance().getCurrentTime().toString())
                ChatManager2.getInstance().storeMessage(messageReplay)
                mDialogsRepository.updateLastMessage(chat, messageReplay)
            }
            "chat.screenshot" -> {
                // Screenshot notice, with the same name lookup and timing as the auto-reply
                // notice, built through createScreenshotMessage.
                val nickname = message.getExtension<Nick>("nick", "http://jabber.org/protocol/nick")
                val storedContact = ChatDatabase.getContactStore().getContact(resolveSender(message.from).bareJidString)
                val storedNick = storedContact?.displayName
                val participantNick = storedNick ?: nickname?.name
                val notificationScreen = String.format(ApplicationSingleton.getInstance().getString(R.string.ChatMessageScreenshot), participantNick)
                val screenshotMessage = ChatMessage
                        .createScreenshotMessage(message.stanzaId,
                                chat.id,
                                chat.remoteJid,
                                notificationScreen,
                                SyncedClock.getInstance().getCurrentTime().toString())
                mDialogsRepository.storeMessage(screenshotMessage)
                mDialogsRepository.updateLastMessage(chat, screenshotMessage)

            }
            "chat.photo" -> {
                handlePhoto(chat, message)
            }
            "chat.kick" -> {
                handleKick(chat, message)
            }
            "chat.leave" -> {
                // The body carries the leaving member's jid and is turned into a JidRallavik as it
                // is. If the member is cached and is not the current user, it is marked changed, a
                // left notice becomes the last message, and a KickMessage event is posted.
                val p = JidRallavik(message.body)
                mDialogsRepository.getParticipant(chat.id, p) {
                    it?.let { participant ->
                        val sender = SessionHolder.getInstance().account?.jid?.bareJidString
                        if (sender != p.bareJidString) {
                            mDialogsRepository.markChanged(participant)
                            val leftMessage = ChatMessage
                                    .createActionUserLeft(message.stanzaId,
                                            chat,
                                            participant.nick)
                            mDialogsRepository.storeMessage(leftMessage!!)
                            mDialogsRepository.updateLastMessage(chat, leftMessage)
                            EventBus.getDefault().post(KickMessage(true, leftMessage))
                        }
                    }
                }
            }
        }
    }

    /**
     * Same sender and name rules as handleChatState. Only a present recording state changes the
     * display.
     */
    private fun handleRecording(chat: RallavikChat, message: Message) {
        val sender = resolveSender(message.from)
        if (SessionHolder.getInstance().account?.jid?.entityBareJid != sender.entityBareJid) {
            val recordingExtension = message.getExtension("http://jabber.org/protocol/recording") as RecordingExtension?
            val nicknameExtension = message.getExtension("http://jabber.org/protocol/nick") as Nick?
            val storedContact = ChatDatabase.getContactStore().getContact(sender.bareJidString)
            val storedNick = storedContact?.displayName
            val participantNick = storedNick ?: nicknameExtension?.name ?: ""
            recordingExtension?.state?.let { state ->
                showRecordingState(chat, participantNick, state)
            }
        }
    }

    /**
     * For each listed occupant found in the cache, except the current user, marks the participant
     * changed and stores a kicked notice as the chat's last message. Unlike the leave case,
     * nothing is posted to EventBus here.
     */
    private fun handleKick(chat: RallavikChat, message: Message) {
        val extension = message.getExtension<ExtensionElement>(OccupantsExtension.ELEMENT_NAME, OccupantsExtension.NAMESPACE)
                as OccupantsExtension?
        extension?.let { occupantsExtension ->
            (occupantsExtension.occupants as ArrayList<OccupantExtension>).forEach { kickedOccupant ->
                mDialogsRepository.getParticipant(chat.id, JidRallavik(kickedOccupant.jid)) { participant ->
                    participant?.apply {
                        if (kickedOccupant.jid != SessionHolder.getInstance().account?.jid?.bareJidString) {
                            mDialogsRepository.markChanged(this)
                            val message = ChatMessage.createActionOccupantKicked(chat, nick)
                            mDialogsRepository.storeMessage(message)
                            mDialogsRepository.updateLastMessage(chat, message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a stanza with a photo extension sent by another user triggers the group media download
     * and a dialog refresh. With no signed-in account, nothing happens.
     */
    private fun handlePhoto(chat: RallavikChat, message: Message) {
        val photoExt = message.getExtension<PhotoExtension>("photo", "jabber:client")
        photoExt?.let {
            val sender = resolveSender(message.from)
            val account = SessionHolder.getInstance().account
            if (account == null || account.jid.bareJidString == sender.bareJidString) {
                return
            }
            MediaDownloader.getInstance().downloadGroupMedia(it.data)
            EventBus.getDefault().post(DialogEvent(chat))
        }
    }

    /**
     * Gate for handleSubtype, which casts the extension without checking it.
     */
    private fun hasSubtype(message: Message): Boolean {
        val extension = message.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace)
        return extension != null
    }

    /**
     * Looks up the message named by the delete extension's id and hands each result to
     * MessageSaver. A stanza without the extension does nothing.
     */
    private fun handleDelete(message: Message) {
        val deleteExtension = message.getExtension<DeleteExtension>(DeleteExtension.defaultElementName,
                DeleteExtension.defaultNamespace)
        deleteExtension?.let {
            mDialogsRepository.observeMessages(deleteExtension.id, MessageSaver())
        }
    }

    /**
     * Sends the room's automatic reply. A lost connection starts a connection test, and an
     * interrupt is only logged; in both cases this reply is not sent again.
     */
    private fun sendAutoReply() {
        try {
            room.sendMessage(AutoReplyMessage(rallavikChat.remoteJid.entityBareJid).build())
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
            ConnectionManager.getInstance().testConnection(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Builds and stores one decrypted chat message. It then handles, in this order, the received
     * marker, the attachment, the unread count, the notification or auto-reply, the unread marker
     * and the sender's nick.
     */
    private fun saveMessage(chat: RallavikChat, message: Message, type: String, body: String) {
        val destruction = message.getExtension<SelfdestructionExtension>(SelfdestructionExtension.elementName,
                SelfdestructionExtension.namespace)
        val replyExtension = message.getExtension<ReplyExtension>("reply", "rallavik:xmpp:chat-reply")
        val delay = message.getExtension<DelayInformation>("delay", "urn:xmpp:delay")
        val date = delay?.stamp
        val nickExtension = message.getExtension<Nick>("nick", "http://jabber.org/protocol/nick")

        // Sender name precedence: stored contact, then nick extension, then an empty string.
        val storedContact = ChatDatabase.getContactStore().getContact(resolveSender(message.from).bareJidString)
        val storedNick = storedContact?.displayName
        val participantNick = storedNick ?: nickExtension?.name ?: ""

        val from = resolveSender(message.from)
        // Replayed history keeps its server stamp in milliseconds; live messages get the synced
        // current time.
        var time = date?.time?.toString()
        if (time == null) {
            time = SyncedClock.getInstance().getCurrentTime().toString()
        }

        // -1 marks a message with no self-destruction timer.
        val duration = destruction?.duration ?: -1
        val chatMessage = ChatMessage(message.stanzaId, chat.id, chat.remoteJid, from, body, time, type, "chat.message", false, participantNick, 1, duration)
        if (replyExtension != null) {
            val replyTo = replyExtension.id
            chatMessage.replyToMessageId = replyTo
        }
        // Tells the room the message was received. runCatching swallows any send failure, so
        // saving continues while offline.
        runCatching { room.sendMessage(ReceivedMarkerMessage(Message.Type.groupchat, chatMessage.id, SessionHolder.getInstance().cachedState).build()) }
        val isAttachment = ChatUtils.isAttachmentType(type)
        // Media and rich types carry a serialized attachment in the body. It is parsed, tied to
        // this message and chat, and stored. The download runs on the shared executor only when
        // ChatUtils also classes the type as an attachment, and it posts progress percentages for
        // the UI.
        when (type) {
            "file", "audio", "image", "video", "contact", "location" -> {
                val loaded = Attachment.convertToAttachment(body)
                loaded.messageId = message.stanzaId
                loaded.dialogId = chat.id

                ChatRepository.getInstance().addAttachment(loaded)
                if (isAttachment) {
                    ChatUtils.getExecutor().execute {
                        MediaDownloader.getInstance().downloadMedia(chatMessage.id, chatMessage.messageType, loaded.filename) { percent, id ->
                            EventBus.getDefault().post(OnMediaProgress(percent, chatMessage.dialogId, id))
                        }
                    }
                }
            }
        }
        mDialogsRepository.updateLastMessage(chat, chatMessage)
        mDialogsRepository.storeMessage(chatMessage)
        // The unread count is read and written back while holding the chat's lock, so coroutines
        // working on the same chat object take turns. For example, 3 becomes 4 for this message.
        synchronized(chat) { mDialogsRepository.setChatPinned(chat, chat.unreadCount + 1) }

        // With no office schedule, every message is notified. With a schedule, a day with no entry
        // gets neither a notification nor an auto-reply. An unavailable day auto-replies, an
        // all-day day notifies, and any other day is decided by the two time deltas.
        val isOfficeScheduleEnabled = GeneralPreferences.isOfficeScheduleEnabled()
        val today = CalendarUtils.dayOfWeek(System.currentTimeMillis())
        val officeDay = OfficeHoursRepository.getInstance().getOfficeHours(today)

        if (!isOfficeScheduleEnabled) {
            NotificationHelper.notifyNewMessage(chat, chatMessage)
        } else {
            if (officeDay != null) {
                val currentStartDay: Calendar = CalendarUtils.startOfDay(System.currentTimeMillis())
                val lastAutoReplyCal: Calendar = CalendarUtils.startOfDay(chat.autoRepliedAt.toLong())
                val afterStartDelta = ChatUtils.getTimeDelta(officeDay.journalBegins.toLong())
                val afterEndDelta = ChatUtils.getTimeDelta(officeDay.journalEnds.toLong())

                if (!officeDay.isAvailable) {
                    // The auto-reply goes out at most once per calendar day: only when the start
                    // of today is after the start of the day of chat.autoRepliedAt. After sending,
                    // the current timestamp is stored on the chat.
                    if (currentStartDay.after(lastAutoReplyCal)) {
                        sendAutoReply()
                        ChatManager2.getInstance().setChatTimestamp(chat, ChatUtils.getCurrentTimestamp())
                    }
                } else {
                    if (officeDay.isAllDay) {
                        NotificationHelper.notifyNewMessage(chat, chatMessage)
                    } else {
                        // Notifies when the two deltas have opposite signs, for example start
                        // delta -3600 and end delta 5400. When both share a sign, or either is
                        // exactly 0, the once-a-day auto-reply path below is taken.
                        if (afterStartDelta < 0 && afterEndDelta > 0 || (afterStartDelta > 0 && afterEndDelta < 0)) {
                            NotificationHelper.notifyNewMessage(chat, chatMessage)
                        } else {
                            if (currentStartDay.after(lastAutoReplyCal)) {
                                sendAutoReply()
                                ChatManager2.getInstance().setChatTimestamp(chat, ChatUtils.getCurrentTimestamp())
                            }
                        }
                    }
                }
            }
        }

        // Runs for every saved message, whatever the notification outcome.
        markUnread(chat)
        val nickName = nickExtension?.name ?: ""
        // Uses the raw nick extension, which is empty if absent, not the stored contact name.
        syncParticipantNick(chat, from, nickName)
    }

    /**
     * Sets the chat's last activity in seconds. Replayed non-subject stanzas use the delay stamp;
     * all other stanzas use the synced clock.
     */
    private fun saveTimestamp(chat: RallavikChat, message: Message) {
        val delay = message.getExtension<DelayInformation>("delay", "urn:xmpp:delay")
        // The first ten digits of the millisecond value are kept as seconds
        if (delay != null && message.subject == null) {
            val epoch = delay.stamp
            var stringValue = epoch.time.toString()
            // Example: 1234567890123 ms keeps 1234567890. A value shorter than ten digits would
            // make substring throw.
            stringValue = stringValue.substring(0, 10)
            mDialogsRepository.setLastActivity(chat, stringValue.toLong())
        } else {
            var currentTime = SyncedClock.getInstance().getCurrentTime().toString()
            currentTime = currentTime.substring(0, 10)
            mDialogsRepository.setLastActivity(chat, currentTime.toLong())
        }
    }

    /**
     * composing sets state 1 with a someone-is-typing text that uses only the first word of the
     * name, so "Ann Lee" gives "Ann". paused, inactive and gone reset the state to 0 with empty
     * text, and active changes nothing. Every change posts a TypingEvent.
     */
    private fun showChatState(chat: RallavikChat, participantNick: String, state: ChatState) {
        when (state) {
            ChatState.composing -> {
                val nick = participantNick.split(" ")
                val messageText = String.format(ApplicationSingleton.getInstance().getString(R.string.MultiUserChatControllerSomeoneIsTyping), nick[0])
                chat.state = 1
                chat.typingMessageText = messageText
                EventBus.getDefault().post(TypingEvent(chat))
            }
            ChatState.paused -> {
                chat.state = 0
                chat.typingMessageText = ""
                EventBus.getDefault().post(TypingEvent(chat))
            }
            ChatState.inactive -> {
                chat.state = 0
                chat.typingMessageText = ""
                EventBus.getDefault().post(TypingEvent(chat))
            }
            ChatState.gone -> {
                chat.state = 0
                chat.typingMessageText = ""
                EventBus.getDefault().post(TypingEvent(chat))
            }
            else -> {

            }
        }
    }

    /**
     * State 2 marks recording. Other recording states leave the chat unchanged, so the indicator
     * is cleared here only by a later chat-state stanza.
     */
    private fun showRecordingState(chat: RallavikChat, participantNick: String, state: ChatState2) {
        when (state) {
            ChatState2.recording -> {
                val nick = participantNick.split(" ")
                val messageText = String.format(ApplicationSingleton.getInstance().getString(R.string.MultiUserChatControllerSomeoneIsRecording), nick[0])
                chat.state = 2
                chat.typingMessageText = messageText
                EventBus.getDefault().post(TypingEvent(chat))
            }
            else -> {

            }
        }
    }

    /**
     * Same live-only rule as isChatStateMessage: delayed recording states are ignored.
     */
    private fun isRecordingMessage(message: Message): Boolean {
        val recording = message.getExtension("http://jabber.org/protocol/recording") as RecordingExtension?
        val delay = message.getExtension<DelayInformation>("delay", "urn:xmpp:delay")
        return recording != null && delay == null
    }

    /**
     * Keeps one unread marker per dialog. If the dialog has no last message, a new marker with a
     * fresh id is saved. Otherwise the marker is rebuilt with the last message's id and the
     * current time and updated in place.
     */
    private fun markUnread(chat: RallavikChat) {
        ChatRepository.getInstance().subscribeToDialog(chat.id) { lastMessage ->
            if (lastMessage == null) {
                val message = ChatMessage.createUnreadMessages(UniqueIdGenerator.nextId(), chat, SyncedClock.getInstance().getCurrentTime())
                ChatRepository.getInstance().saveMessage(message)
            } else {
                val message = ChatMessage.createUnreadMessages(lastMessage.id, chat, SyncedClock.getInstance().getCurrentTime())
                ChatRepository.getInstance().updateMessage(message)
            }
        }
    }

    fun resolveSender(from: Jid): JidRallavik {
        // The occupant's resource may carry the user id after a '|' separator
        val resource = from.resourceOrEmpty
        return if (resource.contains("|")) {
            val list = resource.split("|")
            JidRallavik(list[1] + "@xmpp-service")
        } else {
            JidRallavik(resource.toString() + "@xmpp-service")
        }
    }

    /**
     * Renames the participant's chat name when the nick in the message differs from the cached
     * one. Nothing happens for participants that are not cached.
     */
    private fun syncParticipantNick(chat: RallavikChat, jid: JidRallavik, nick: String) {
        mDialogsRepository.getParticipant(chat.id, jid) {
            if (it != null && it.nick != nick) {
                mDialogsRepository.setChatName(jid.bareJidString, nick)
            }
        }
    }

    /**
     * Uploads the file for this chat. Once the upload returns a message id, the room is told
     * through sendAcknowledgement. Upload errors are not reported.
     */
    fun sendFile(file: File) {
        UploadManager.getInstance().upload(rallavikChat.id, file, object : ResultCallback {
            override fun onMessageResult(messageId: String) {
                sendAcknowledgement()
            }

            override fun onCodeResult(code: Int, error: String) {

            }

            override fun onPairResult(id: String, error: String) {
            }
        })
    }

    /**
     * Sends a PhotoMessage stanza built from the chat id. A lost connection triggers a connection
     * test, and an interruption is only logged.
     */
    fun sendAcknowledgement() {
        try {
            room.sendMessage(PhotoMessage(rallavikChat.id).build())
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
            ConnectionManager.getInstance().testConnection(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Receives the room events this handler does not store itself: occupant joins, participants
     * removed by ban or kick, and the current user's own ban.
     */
    interface GroupChatListener {

        fun onOccupantJoined(chat: RallavikChat, occupant: EntityFullJid)

        fun onParticipantLeft(room: EntityBareJid, occupant: Participant)

        fun onRoomBanned(room: EntityBareJid)

    }

    /**
     * Callback for handleDelete. Each non-null message found is passed to
     * MessageSender.updateStoredMessage with false; null results are ignored.
     */
    private class MessageSaver : Function1<ChatMessage?, Unit> {
        override fun invoke(message: ChatMessage?) {
            message?.let {
                MessageSender.getInstance().updateStoredMessage(message, false)
            }
        }
    }

}
