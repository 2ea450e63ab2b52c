/*
 * Models a single chat entry and the factories that build each kind of entry, from incoming XMPP
 * stanzas to local text, media and system notices. Media factories turn an Attachment into Gson
 * JSON and store that JSON as the body. They then hand both objects to a caller callback instead
 * of returning them. The stanza builder goes the other way: it decrypts the body, parses it back
 * into an Attachment, stores that in ChatRepository and may queue a download. The predicates read
 * messageType strings and bit flags in status, and the message property and contentMessage turn
 * media types into localized placeholder text.
 */
package com.rallavik.messenger.chat.model

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.eventbus.OnMediaProgress
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.MediaDownloader
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.utils2.getMessageExtensions
import com.rallavik.messenger.utils2.getMessageType
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.rallavik.messenger.xmpp.extensions.PlatformExtension
import com.rallavik.messenger.xmpp.extensions.ReplyExtension
import com.rallavik.messenger.xmpp.extensions.SelfdestructionExtension
import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation

/**
 * Only the constructor parameters take part in the generated equals, hashCode, copy and toString.
 * Because body, date, status and selfDestruction are var, changing one of them changes the
 * hashCode, so a message must not be mutated while it is a key in a hash-based set or map. The
 * creationDate default is evaluated on each construction, so two otherwise equal messages made at
 * different moments are not equal. An explicit value passed to copy overrides it.
 */
data class ChatMessage(
    val id: String,

    val dialogId: String,

    val remoteJid: JidRallavik,

    val messageOwner: JidRallavik,

    var body: String,

    var date: String,

    val messageType: String,

    val subtype: String,

    var isMine: Boolean,

    var senderName: String,

    var status: Int,

    var selfDestruction: Int,

    var creationDate: String = System.currentTimeMillis().toString(),

    var replyToMessageId: String = "",

    var platform: String = "android"
) {

    /**
     * This field and the three below are declared in the class body, so they are left out of
     * equals, hashCode, copy and toString. A copy() therefore starts them again at these defaults.
     */
    var isPlaying: Boolean = false

    var progress: Int = 0

    var time: String = ""

    /**
     * Starts at -1. Nothing in this class reads or writes it after construction.
     */
    var state: Int = -1

    /**
     * Image, video, location and notification messages fall through both clauses as well, so they
     * always return true. As an example, a file offered to a chat with selfDestruction 3600 is
     * refused, while the same file offered to a chat with -1 or 0 is allowed.
     */
    fun canForwardTo(rallavikChat: RallavikChat): Boolean {
        // Audio cannot be forwarded to a chat whose selfDestruction is exactly 604801. Contacts
        // and files can be forwarded only to chats whose self-destruct is off (-1 or 0, as
        // SelfDestructPresenter shows it). Text always returns true.
        return (messageType != "audio" || rallavikChat.selfDestruction != 604801) &&
                (messageType != "contact" && messageType != "file" || rallavikChat.selfDestruction <= 0)
    }

    /**
     * Nothing is returned here. The lookup is keyed by this message's id, and the result goes to
     * the callback, whose parameter type lets it receive null.
     */
    fun getAttachment(function: (attachment: Attachment?) -> Unit) {
        ChatRepository.getInstance().getAttachment(id, function)
    }

    /**
     * Media types are mapped to a localized label because, for those types, body holds serialized
     * attachment JSON and not readable text. Text, notification and every unlisted type, including
     * the missed-call and unread_message types, return the raw body.
     */
    val message: String get() {
        return when (messageType) {
            "text" ->
                body
            "notification" ->
                body
            "image" ->
                ApplicationSingleton.getContext().getString(R.string.NotificationImage)
            "audio" ->
                ApplicationSingleton.getContext().getString(R.string.NotificationAudio)
            "video" ->
                ApplicationSingleton.getContext().getString(R.string.NotificationVideo)
            "location" ->
                ApplicationSingleton.getContext().getString(R.string.NotificationLocation)
            "file" ->
                ApplicationSingleton.getContext().getString(R.string.NotificationFile)
            "contact" ->
                ApplicationSingleton.getContext().getString(R.string.NotificationContact)
            else ->
                body
        }
    }

    /**
     * Only the exact string "audio" matches. The comparison is case-sensitive, as in every type
     * predicate below.
     */
    fun isAudioMessage(): Boolean {
        return messageType == "audio"
    }


    /**
     * Tests a single bit of status. With status 16388 (16384 + 4), this method and isMarkedAsSent
     * are both true. With the status 1 that buildChatMessageFromStanza sets, all three bit checks
     * are false.
     */
    fun isCompressing(): Boolean {
        return (status and 16384) == 16384
    }


    fun isContactMessage(): Boolean {
        return messageType == "contact"
    }

    fun isDocumentMessage(): Boolean {
        return messageType == "file"
    }

    /**
     * Bit 32 of status. For example, status 36 (32 + 4) counts as downloaded and also as marked
     * sent.
     */
    fun isDownloaded(): Boolean {
        return (status and 32) == 32
    }

    /**
     * Depends only on selfDestruction, so the -1 that notification factories use and a value of 0
     * both return false.
     */
    fun isEncrypted(): Boolean {
        return selfDestruction > 0
    }

    fun isLocationMessage(): Boolean {
        return messageType == "location"
    }

    /**
     * Bit 4 of status, independent of the other flag bits, so it can be true together with the
     * downloaded or compressing bits.
     */
    fun isMarkedAsSent(): Boolean {
        return (status and 4) == 4
    }

    /**
     * Includes "support.document" but leaves out "file" and "contact", so documents and contacts
     * are not treated as multimedia here.
     */
    fun isMultimediaMessage(): Boolean {
        return messageType == "image" ||
                messageType == "video" ||
                messageType == "audio" ||
                messageType == "location" ||
                messageType == "support.document"
    }

    /**
     * The "notification_missed_voice_call" and "notification_missed_video_call" types made by
     * createNotificationVoiceCall do not match, so this returns false for them.
     */
    fun isNotificationMessage(): Boolean {
        return messageType == "unread_message" || messageType == "notification"
    }

    fun isTextMessage(): Boolean {
        return messageType == "text"
    }

    /**
     * Own messages always qualify. Others qualify when selfDestruction is at most 604801, which
     * includes the -1 and 0 values.
     */
    fun isThumbnailAvailable(): Boolean {
        return isMine || selfDestruction <= 604801
    }

    /**
     * Hashes the first four characters of the owner's bare JID and returns them in hex. The JID
     * must have at least four characters, or substring throws. For example, a JID starting "abcd"
     * gives hashCode 2987074, which is returned as "2d9442". The result can be anywhere from one
     * to eight hex digits long, because a negative hash gives eight digits.
     */
    fun nickNameColor(): String {
        val hash =Integer.toHexString(messageOwner.bareJidString.substring(0, 4).hashCode())
        return hash
    }

    companion object {
        /**
         * Every message built here is treated as incoming: isMine is false, status is 1, and the
         * owner and sender come from the chat. The body is decrypted before anything else, because
         * the attachment parsing below reads the decrypted text. The stanza's self-destruct
         * extension, if present, replaces the chat's own setting.
         */
        fun buildChatMessageFromStanza(
            chat: RallavikChat,
            message: Message
        ): ChatMessage {
            val messageType: String =
                message.getMessageType()
            // A body equal to the literal "Body" is kept as it is. Any other body is decrypted
            // with the session's hashed JID.
            val messageBody =
                if (message.body == "Body") message.body else CryptoHelper
                    .decryptWithPrivateKey(
                        message.body,
                        SessionManager.getInstance().hashedJid
                    )
            val reply: ReplyExtension? =
                message.getExtension("reply", "rallavik:xmpp:chat-reply")
            val platform: PlatformExtension? =
                message.getExtension("platform", "rallavik:xmpp:chat-platform")

            // The date assigned here is only provisional. It is always overwritten further down,
            // either by the delay stamp or by a fresh clock reading.
            val chatMessage = ChatMessage(
                id = message.stanzaId,
                dialogId = chat.id,
                remoteJid = chat.remoteJid,
                messageOwner = chat.remoteJid,
                body = messageBody,
                date = SyncedClock.getInstance().getCurrentTime().toString(),
                messageType = messageType,
                subtype = "chat.message",
                isMine = false,
                senderName = chat.name,
                status = 1,
                selfDestruction = chat.selfDestructionConfig()
            )

            // Starts from the per-type rule in ChatUtils. A positive self-destruct duration below
            // can force it to true, but nothing in this method sets it back to false.
            var autoDownload =
                ChatUtils.canAutoDownload(messageType)
            val selfdestruction =
                message.getMessageExtensions()[SelfdestructionExtension.elementName] as SelfdestructionExtension?

            if (selfdestruction != null) {
                chatMessage.apply {
                    // Only a duration above zero turns on auto-download. A zero or negative
                    // duration is still copied into selfDestruction, so such a stanza replaces the
                    // chat's value without forcing a download.
                    if (selfdestruction.duration > 0) {
                        autoDownload = true
                    }
                    selfDestruction = selfdestruction.duration
                }
            }
            if (reply != null) {
                chatMessage.replyToMessageId = reply.id
            }
            if (platform != null) {
                chatMessage.platform = platform.platform
            }


            // Only these six types produce an attachment. Text, notification and unknown types
            // skip both the repository write and the download.
            when (messageType) {
                "image", "video", "audio", "file", "contact", "location" -> {
                    // The decrypted body is parsed as attachment JSON. The attachment is then
                    // given this stanza's id and this chat's id before it is saved, so it can be
                    // found later by the message id, the key that getAttachment uses.
                    val attachment = Attachment.convertToAttachment(messageBody)
                    attachment.messageId = message.stanzaId
                    attachment.dialogId = chat.id
                    ChatRepository.getInstance().addAttachment(attachment)
                    if (autoDownload) {
                        // The download runs on the ChatUtils media queue, so this factory returns before
                        // any media is fetched. Progress callbacks carry the message id handed
                        // back by the downloader together with this chat's dialogId.
                        ChatUtils.getMediaQueue().execute {
                            MediaDownloader.getInstance().downloadMedia(
                                chatMessage.id,
                                chatMessage.messageType,
                                attachment.filename
                            ) { progress: Int, messageId: String ->
                                EventBus.getDefault().post(
                                    OnMediaProgress(
                                        progress,
                                        chatMessage.dialogId,
                                        messageId
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // The delay extension is read after the download has been queued, so the stored date
            // does not depend on how far the download has got.
            val delayInformation =
                message.getMessageExtensions()[DelayInformation.ELEMENT] as DelayInformation?

            if (delayInformation != null) {
                // The stored date is the delay stamp in epoch milliseconds as a string. For a
                // stanza stamped one second after the epoch, the date becomes "1000".
                chatMessage.date = delayInformation.stamp.time.toString()
            } else {
                chatMessage.date = SyncedClock.getInstance().getCurrentTime().toString()
            }

            return chatMessage

        }

        /**
         * Works like the message property, but on a bare type string. An unlisted type is returned
         * unchanged, so "text" comes back as "text" and not as a body.
         */
        fun contentMessage(messageType: String): String {
            var daBodyMessage = messageType

            when {
                messageType.contentEquals("image") -> daBodyMessage =
                    ApplicationSingleton.getContext().getResources()
                        .getString(R.string.NotificationImage)
                messageType.contentEquals("video") -> daBodyMessage =
                    ApplicationSingleton.getContext().getResources()
                        .getString(R.string.NotificationVideo)
                messageType.contentEquals("audio") -> daBodyMessage =
                    ApplicationSingleton.getContext().getResources()
                        .getString(R.string.NotificationAudio)
                messageType.contentEquals("location") -> daBodyMessage =
                    ApplicationSingleton.getContext().getResources()
                        .getString(R.string.NotificationLocation)
                messageType.contentEquals("contact") -> daBodyMessage =
                    ApplicationSingleton.getContext().getResources()
                        .getString(R.string.NotificationContact)
                messageType.contentEquals("file") -> daBodyMessage =
                    ApplicationSingleton.getContext().getResources()
                        .getString(R.string.NotificationFile)
            }

            return daBodyMessage
        }

        /**
         * Uses the id supplied by the caller, while several sibling factories draw a new id from
         * UniqueIdGenerator.
         */
        fun createActionKickGroupYou(
            rallavikChat: RallavikChat,
            id: String
        ): ChatMessage? {
            val text =
                ApplicationSingleton.getContext()
                    .getString(R.string.ChatMessageActionKickUserYou)
            return createNotificationMessage(
                id, rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * The localized template is filled in with String.format using the default locale. The
         * template is expected to have a placeholder that takes nick.
         */
        fun createActionOccupantKicked(
            rallavikChat: RallavikChat,
            nick: String
        ): ChatMessage {
            var text = ApplicationSingleton.getContext().getString(R.string.ChatMessageActionKickUser)
            text = String.format(text, nick)

            return ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * Follows the same pattern as createActionOccupantKicked, but uses a different string
         * resource. The notice gets a new id from UniqueIdGenerator.
         */
        fun createActionUserKickedOccupant(
            rallavikChat: RallavikChat,
            nick: String
        ): ChatMessage {
            var text =
                ApplicationSingleton.getContext().getString(R.string.ChatMessageActionUserKickOccupant)
            text = String.format(text, nick)

            return ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * The caller supplies the id here, and the nick is put into the "user left" template.
         */
        fun createActionUserLeft(
            id: String,
            rallavikChat: RallavikChat, nick: String
        ): ChatMessage? {
            var text =
                ApplicationSingleton.getContext().getString(R.string.ChatMessageActionKickUserLeft)
            text = String.format(text, nick)

            return ChatMessage.createNotificationMessage(
                id,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * The text is a fixed string with nothing formatted into it. The notice is dated with the
         * current SyncedClock time.
         */
        fun createActionYouLeft(
            rallavikChat: RallavikChat
        ): ChatMessage? {
            val text =
                ApplicationSingleton.getContext().getString(R.string.ChatMessageActionKickUserKill)

            return ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * The id comes from the caller and the template is used without formatting. The rest is
         * delegated to createNotificationMessage.
         */
        fun createAdminMeMessage(
            id: String,
            rallavikChat: RallavikChat
        ): ChatMessage? {
            val text =
                ApplicationSingleton.getContext().getString(R.string.ChatMessageActionAdminMe)

            return ChatMessage.createNotificationMessage(
                id,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * Builds a WAV attachment, serializes it to JSON as the message body, and passes both
         * objects to the callback. Nothing is returned, and nothing here saves to ChatRepository.
         */
        fun createAudioDistortedMessage(
            id: String,
            rallavikChat: RallavikChat,
            messageOwner: JidRallavik,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int,
            key: String,
            filename: String,
            localPath: String,
            hash: String,
            size: Long,
            duration: Long,
            function: (chatMessage: ChatMessage, attachment: Attachment) -> Unit
        ) {
            // The thumbnail argument and the last Attachment argument are empty strings. The mime
            // type "audio/wav" is the only thing that differs from createAudioMessage.
            val attachment =
                Attachment(
                    id,
                    rallavikChat.id,
                    localPath,
                    key, filename,
                    hash, "", size, duration,
                    "audio/wav", "audio", ""
                )

            val json = GsonBuilder().create().toJson(attachment)

            val chatMessage =
                ChatMessage(
                    id,
                    rallavikChat.id,
                    rallavikChat.remoteJid, messageOwner,
                    json,
                    date,
                    "audio",
                    "chat.message", isMine, senderName,
                    status,
                    rallavikChat.selfDestructionConfig()
                )

            function(chatMessage, attachment)
        }

        /**
         * Identical to createAudioDistortedMessage except for the "audio/x-m4a" mime type. Both
         * set the destination to the chat's remoteJid and take the self-destruct value from the
         * chat's config.
         */
        fun createAudioMessage(
            id: String,
            rallavikChat: RallavikChat,
            messageOwner: JidRallavik,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int,
            key: String,
            filename: String,
            localPath: String,
            hash: String,
            size: Long,
            duration: Long,
            function: (chatMessage: ChatMessage, attachment: Attachment) -> Unit
        ) {
            val attachment =
                Attachment(
                    id,
                    rallavikChat.id,
                    localPath,
                    key, filename,
                    hash, "", size, duration,
                    "audio/x-m4a", "audio", ""
                )

            val json = GsonBuilder().create().toJson(attachment)

            val chatMessage =
                ChatMessage(
                    id,
                    rallavikChat.id,
                    rallavikChat.remoteJid, messageOwner,
                    json,
                    date,
                    "audio",
                    "chat.message", isMine, senderName,
                    status,
                    rallavikChat.selfDestructionConfig()
                )

            function(chatMessage, attachment)
        }

        /**
         * The new admin's name is formatted into the template. The id comes from the caller.
         */
        fun createChangedAdminMessage(
            id: String,
            rallavikChat: RallavikChat,
            newAdmin: String
        ): ChatMessage? {
            var text =
                ApplicationSingleton.getContext().getString(R.string.ChatMessageActionChangedAdmin)
            text = String.format(text, newAdmin)

            return ChatMessage.createNotificationMessage(
                id,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * Unlike the audio factories, the destination JID is a parameter here and not the chat's
         * remoteJid.
         */
        fun createCloudPhotoMessage(
            id: String,
            rallavikChat: RallavikChat,
            destinationJid: JidRallavik,
            messageOwner: JidRallavik,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int,
            filename: String,
            hash: String,
            localPath: String,
            thumbnail: String,
            photoDescription: String,
            password: String,
            isPreview: Boolean,
            aspectRatio: Float,
            function: (chatMessage: ChatMessage, attachment: Attachment) -> Unit
        ) {
            // isPreview is stored as the integer 1 or 0. The Media object is serialized on its own
            // first.
            val media =
                Media(
                    photoDescription,
                    if (isPreview) 1 else 0, aspectRatio
                )
            val datini = GsonBuilder().create().toJson(media)

            // The Media JSON is nested as a string field inside the attachment. Serializing the
            // attachment again therefore leaves escaped JSON inside the body. Size and duration
            // are fixed at 0 for photos.
            val attachment =
                Attachment(
                    id,
                    rallavikChat.id,
                    localPath,
                    password,
                    filename,
                    hash,
                    thumbnail,
                    0,
                    0,
                    "image/jpeg",
                    "image",
                    datini
                )

            val json = GsonBuilder().create().toJson(attachment)

            val chatMessage =
                ChatMessage(
                    id,
                    rallavikChat.id,
                    destinationJid, messageOwner,
                    json,
                    date,
                    "image",
                    "chat.message",
                    isMine,
                    senderName,
                    status,
                    rallavikChat.selfDestructionConfig()
                )

            function(chatMessage, attachment)
        }

        /**
         * The owner is the chat's localJid, and the self-destruct value comes from the chat. The
         * attachment is built from only a name and a number.
         */
        fun createContactMessage(
            id: String, rallavikChat: RallavikChat,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int,
            name: String,
            number: String,
            function: (chatMessage: ChatMessage, attachment: Attachment) -> Unit
        ) {

            val attachment =
                Attachment.createContactAttachment(id, rallavikChat.id, name, number)

            val json = GsonBuilder().create().toJson(attachment)

            val chatMessage =
                ChatMessage(
                    id,
                    rallavikChat.id,
                    rallavikChat.remoteJid,
                    rallavikChat.localJid,
                    json,
                    date,
                    "contact",
                    "chat.message",
                    isMine,
                    senderName,
                    status, rallavikChat.selfDestructionConfig()
                )

            function(chatMessage, attachment)
        }

        fun createFileMessage(
            id: String, rallavikChat: RallavikChat,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int,
            publicName: String,
            filename: String, fileLength: Long,
            contentType: String,
            hash: String,
            localPath: String,
            thumbnail: String,
            password: String,
            function: (chatMessage: ChatMessage, attachment: Attachment) -> Unit
        ) {
            // createFileAttachment takes the chat id before the message id, which is the reverse
            // of the order used by createContactAttachment and createLocationAttachment.
            val attachment =
                Attachment.createFileAttachment(
                    rallavikChat.id, id, publicName,
                    filename, contentType,
                    hash, localPath, thumbnail, password, fileLength, 0
                )

            val json = GsonBuilder().create().toJson(attachment)

            val chatMessage =
                ChatMessage(
                    id,
                    rallavikChat.id,
                    rallavikChat.remoteJid,
                    rallavikChat.localJid,
                    json,
                    date,
                    "file",
                    "chat.message",
                    isMine,
                    senderName,
                    status,
                    rallavikChat.selfDestructionConfig()
                )

            function(chatMessage, attachment)

        }

        /**
         * Unlike the other media factories, this one takes a bare dialogId and an explicit
         * self-destruct duration instead of a RallavikChat. The attachment is built from those
         * same ids.
         */
        fun createLocationMessage(
            id: String,
            dialogId: String,
            destinationJid: JidRallavik,
            messageOwner: JidRallavik,
            selfDestructionDuration: Int,
            date: String,
            isMine: Boolean,
            senderName: String, status: Int,
            name: String,
            address: String,
            latitude: String,
            longitude: String,
            isLive: Boolean,
            function: (chatMessage: ChatMessage, attachment: Attachment) -> Unit
        ) {

            val attachment =
                Attachment.createLocationAttachment(
                    id, dialogId,
                    latitude, longitude, name, address, isLive
                )

            val json = GsonBuilder().create().toJson(attachment)

            val chatMessage =
                ChatMessage(
                    id,
                    dialogId,
                    destinationJid,
                    messageOwner,
                    json,
                    date,
                    "location",
                    "chat.message",
                    isMine, senderName, status, selfDestructionDuration
                )

            function(chatMessage, attachment)

        }

        /**
         * The body is used exactly as the caller gives it, with no string resource. The id comes
         * from UniqueIdGenerator.
         */
        fun createNewParticipantMessage(
            rallavikChat: RallavikChat,
            body: String
        ): ChatMessage? {
            return ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId,
                rallavikChat.id, rallavikChat.remoteJid, body,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * The body is stored as given and isMine is true. This differs from
         * createNotificationMessage, which sets isMine to false.
         */
        fun createNotificationChangePhotoGroup(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            date: String,
            body: String
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                JidRallavik("notification@service.com"),
                body,
                date,
                "notification",
                "chat.message",
                true, "",
                0,
                -1
            )
        }

        /**
         * Every notice factory that delegates here gets the fixed notification owner JID, type
         * "notification", status 0, selfDestruction -1 and isMine false.
         */
        fun createNotificationMessage(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            body: String,
            date: String
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid, JidRallavik("notification@service.com"),
                body,
                date,
                "notification",
                "chat.message",
                false, "",
                0,
                -1
            )
        }

        /**
         * The self-destruct value is passed as a string and stored as the body. It does not go
         * into the selfDestruction field, which stays -1.
         */
        fun createNotificationSelfDestruction(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            date: String,
            valueDestruction: String
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                JidRallavik("notification@service.com"),
                valueDestruction,
                date,
                "notification",
                "chat.message",
                true, "",
                0,
                -1
            )
        }

        /**
         * The clock time in the text comes from SyncedClock at call time, not from the date
         * parameter, which is stored only as the message date. For example, a call at 14:05
         * produces text ending in "02:05 PM".
         */
        fun createNotificationVoiceCall(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            date: String,
            isVideo: Boolean
        ): ChatMessage {
            // Locale.US fixes the AM/PM marker whatever the device language is. The "hh" pattern
            // gives a 12-hour clock with a leading zero.
            val dateFormat = SimpleDateFormat("hh:mm a", Locale.US)
            val dateNotification = Date()
            dateNotification.time = SyncedClock.getInstance().getCurrentTime()
            val type: String
            val body: String

            if (isVideo) {
                body = ApplicationSingleton.getContext()
                    .getString(R.string.missed_video_call) + " " + dateFormat.format(
                    dateNotification
                )
                type = "notification_missed_video_call"
            } else {
                body = ApplicationSingleton.getContext()
                    .getString(R.string.missed_voice_call) + " " + dateFormat.format(dateNotification)
                type = "notification_missed_voice_call"
            }

            // The missed-call types are not "notification", so isNotificationMessage returns false
            // for these messages.
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                JidRallavik("notification@service.com"),
                body,
                date,
                type,
                "chat.message",
                true, "",
                0,
                -1
            )
        }

        /**
         * This delegates to createNotificationMessage with an id drawn from UniqueIdGenerator,
         * after putting newAdmin into the "owner me" template.
         */
        fun createOwnerMeMessage(
            rallavikChat: RallavikChat,
            newAdmin: String
        ): ChatMessage? {
            var text = ApplicationSingleton.getContext().getString(R.string.ChatMessageActionOwnerMe)
            text = String.format(text, newAdmin)

            return ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId,
                rallavikChat.id, rallavikChat.remoteJid, text,
                SyncedClock.getInstance().getCurrentTime().toString()
            )
        }

        /**
         * Screenshot notices use subtype "chat.screenshot" and status 2, which sets none of the 4,
         * 32 or 16384 bits. The body is taken from the caller.
         */
        fun createScreenshotMessage(
            id: String, dialogId: String,
            remoteJid: JidRallavik,
            body: String,
            date: String
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                JidRallavik("notification@service.com"),
                body,
                date,
                "notification",
                "chat.screenshot",
                true, "", 2,
                -1
            )
        }

        /**
         * The body is stored as given. Its type "support.document" counts as multimedia in
         * isMultimediaMessage, but the message property still returns this body.
         */
        fun createSupportMessage(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            messageOwner: JidRallavik,
            body: String,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int, selfDestructionDuration: Int
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                messageOwner,
                body,
                date,
                "support.document",
                "chat.message",
                isMine,
                senderName,
                status, selfDestructionDuration
            )
        }

        /**
         * This is a plain wrapper that fixes the type to "text" and the subtype to "chat.message".
         * Every other field is passed straight through.
         */
        fun createTextMessage(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            messageOwner: JidRallavik,
            body: String,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int,
            selfDestructionDuration: Int
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                messageOwner,
                body,
                date,
                "text",
                "chat.message",
                isMine,
                senderName,
                status, selfDestructionDuration
            )
        }

        /**
         * Both the remote and the owner JID are the fixed notification JID, so the message is not
         * tied to any participant.
         */
        fun createUnreadMessage(
            id: String,
            dialogId: String,
            body: String,
            date: String
        ): ChatMessage {
            val notificationJid = JidRallavik("notification@service.com")
            return ChatMessage(
                id,
                dialogId,
                notificationJid,
                notificationJid,
                body,
                date,
                "unread_message",
                "chat.message",
                true, "",
                0,
                -1
            )
        }

        /**
         * When unreadCount is greater than 1, the plural template gets the count. Values of 0 and
         * 1 both give the singular text. The remote and owner JIDs are both the chat's localJid.
         */
        fun createUnreadMessages(
            id: String,
            rallavikChat: RallavikChat,
            time: Long
        ): ChatMessage {
            var text: String
            if (rallavikChat.unreadCount > 1) {
                text =
                    ApplicationSingleton.getContext().getString(R.string.ChatMessageActionNewMessages)
                text = String.format(text, rallavikChat.unreadCount)
            } else {
                text =
                    ApplicationSingleton.getContext().getString(R.string.ChatMessageActionNewMessage)
            }

            // The date is set 500 ms before the given time. For example, a time of 1000000 gives
            // the date "999500".
            return ChatMessage(
                id,
                rallavikChat.id,
                rallavikChat.localJid,
                rallavikChat.localJid,
                text,
                (time - 500).toString(),
                "unread_message",
                "chat.message",
                true, "",
                0,
                -1
            )
        }

        /**
         * The body is empty and no attachment is built, so anything that parses the body as
         * attachment JSON gets nothing here. The message property still shows the video label.
         */
        fun createVideoMessage(
            id: String,
            rallavikChat: RallavikChat,
            destinationJid: JidRallavik,
            messageOwner: JidRallavik,
            date: String,
            isMine: Boolean,
            senderName: String,
            status: Int
        ): ChatMessage {
            return ChatMessage(
                id,
                rallavikChat.id,
                destinationJid,
                messageOwner,
                "",
                date,
                "video",
                "chat.message",
                isMine, senderName, status, rallavikChat.selfDestructionConfig()
            )
        }

        /**
         * The id "1" and dialogId "-1" are fixed, so every welcome message has the same id. It is
         * typed "text", so the body is shown as it is.
         */
        fun createWelcomeMessage(body: String, date: String): ChatMessage {
            val notificationJid = JidRallavik("notification@service.com")
            return ChatMessage(
                "1",
                "-1",
                notificationJid,
                notificationJid,
                body,
                date,
                "text",
                "chat.message",
                false, "",
                0,
                -1
            )
        }

        /**
         * Same as createScreenshotMessage, except that the body is the localized "you took a
         * screenshot" string and not a value from the caller.
         */
        fun createYouScreenshotMessage(
            id: String,
            dialogId: String,
            remoteJid: JidRallavik,
            date: String
        ): ChatMessage {
            return ChatMessage(
                id,
                dialogId,
                remoteJid,
                JidRallavik("notification@service.com"),
                ApplicationSingleton.getContext().getString(R.string.ChatMessageYouScreenshot),
                date,
                "notification",
                "chat.screenshot",
                true, "",
                2,
                -1
            )
        }
    }

}
