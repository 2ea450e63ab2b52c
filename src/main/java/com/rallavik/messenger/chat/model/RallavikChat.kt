package com.rallavik.messenger.chat.model

import android.os.Parcel
import android.os.Parcelable
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator

/**
 * Represents all information of an individual or group chat associated with a specific local
 * identifier and a remote identifier. In addition, some context-specific data, such as the number
 * of unread messages, is also available.
 */
open class RallavikChat(val localJid: JidRallavik, val remoteJid: JidRallavik) : Comparable<RallavikChat>, Parcelable {
    /**
     * The identifier of this chat.
     */
    var id: String = ""

    /**
     * The local identifier of this chat, also used as its hash code.
     */
    private var localId: Int = 0

    /**
     * The timestamp that indicates when this chat was created.
     */
    @set:Synchronized var createdAt: Long = 0

    /**
     * The message that the user is currently composing within this chat.
     */
    var typingMessageText: String = ""

    /**
     * The display name of this chat.
     */
    @set:Synchronized var name: String = ""

    /**
     * The number of unread messages within this chat.
     */
    @set:Synchronized
    var unreadCount: Int = 0
        set(value) {
            // Zero or negative values store 0, so decrementing past zero leaves 0 rather than
            // going negative.
            field = if (value <= 0) 0 else value
        }

    /**
     * The preference, of how long messages within this chat should be kept, before they are
     * automatically deleted.
     */
    @set:Synchronized var selfDestruction: Int = 0

    /**
     * The type of this chat, i.e. whether it corresponds to an 1:1 chat, or to a group chat.
     */
    @set:Synchronized var chatType: Int = 0

    /**
     * The chat's current state.
     */
    @set:Synchronized var state: Int = 0

    /**
     * The timestamp that indicates when the last synchronization took place.
     */
    @set:Synchronized var lastSyncDate: Long = 0

    /**
     * The remote contact's avatar.
     */
    @set:Synchronized var photo: ByteArray? = null

    /**
     * The hash of [photo].
     */
    @set:Synchronized var photoHash: String = ""

    /**
     * True if notifications for this dialog are muted, false otherwise.
     */
    @set:Synchronized var isMuted: Boolean = false

    /**
     * The type of privacy notifications.
     */
    @set:Synchronized var notificationsPrivacy: Int = 0

    /**
     * True if this dialog has data about an alias contact, false otherwise.
     */
    @set:Synchronized var usesAlias: Boolean = false

    /**
     * The access key of this chat.
     */
    @set:Synchronized var key: String = ""

    /**
     * True if this dialog has just been created, false otherwise.
     */
    @set:Synchronized var isNewDialog: Boolean = false

    /**
     * The date of the last message in this dialog.
     */
    @set:Synchronized var lastMessageDate: String = ""

    /**
     * True if this message was created by the logged in user, false if this message was not
     * yet loaded or it's created by a remote contact.
     */
    @set:Synchronized var lastMessageIsMine: Boolean = false

    /**
     * The text of the last message in this dialog.
     */
    @set:Synchronized var lastMessageText: String = ""

    /**
     * The type of the last message in this dialog.
     */
    @set:Synchronized var lastMessageType: String = ""

    /**
     * The user uid of the last message in this dialog.
     */
    @set:Synchronized var lastMessageUser: String = ""

    /**
     * The status of the last message.
     */
    @set:Synchronized var lastMessageStatus: Int = 0

    /**
     * The platform of the last message.
     */
    @set:Synchronized var lastMessagePlatform: String = ""

    /**
     * The last message duration, or -1 if not set.
     */
    @set:Synchronized var lastMessageDuration: Int = 0

    /**
     * The date since when the "autoreply" feature has been enabled within this dialog, or 0 if
     * has not been enabled
     */
    @set:Synchronized var autoRepliedAt: String = ""

    /**
     * Returns the last synchronization date, else the last seen time known for this chat, else
     * the date since when this chat exists locally.
     */
    fun lastKnownConnection(): Long {
        // Zero means unknown at each step. The init block sets lastSyncDate to createdAt, so the
        // fallbacks are reached only after lastSyncDate is set back to 0.
        var date: Long = lastSyncDate

        if (date == 0L) {
            // The last-seen lookup is keyed by this chat's id, not by either JID.
            date = ChatManager2.instance.getLastSeenTime(id)

            if (date == 0L) {
                date = createdAt
            }
        }

        return date
    }

    /**
     * Checks whether messages within this dialog should use a watermark.
     */
    fun useWatermark(): Boolean {
        // 604802 is the watermark option
        return selfDestruction == 604802
    }

    /**
     * The preference of how long messages within this chat should be kept, before they are
     * automatically deleted.
     */
    fun selfDestructionConfig(): Int {
        // Every value other than 604802 is returned unchanged, including the default -1.
        var selfDestruction: Int = this.selfDestruction

        // The watermark option is reported as 604801
        if (selfDestruction == 604802) {
            selfDestruction = 604801
        }

        return selfDestruction
    }

    /**
     * This runs for every constructor, including the parcel one, before its body. Factory methods
     * and the parcel constructor then overwrite id, and the parcel constructor also overwrites
     * createdAt.
     */
    init {
        id = UniqueIdGenerator.nextId
        createdAt = ChatUtils.getCurrentTimeMillis()
        selfDestruction = -1
        lastSyncDate = createdAt
        lastMessageDuration = -1
        // The string "0" marks autoreply as not enabled, per the property's own description.
        autoRepliedAt = "0"
    }

    /**
     * Sorts newest first: with dates 200 and 100, the chat dated 200 gets -1 and comes before the
     * other. A lastMessageDate that is not a number counts as 0 and sorts last. An empty one falls
     * back to lastSyncDate. Equal dates order by name, case-sensitively.
     */
    override fun compareTo(other: RallavikChat): Int {
        var date1: Long
        var date2: Long

        try {
            date1 = if (lastMessageDate.isNotEmpty()) {
                lastMessageDate.toLong()
            } else {
                lastSyncDate
            }
        } catch (exception: NumberFormatException) {
            date1 = 0
        }

        try {
            date2 = if (other.lastMessageDate.isNotEmpty()) {
                other.lastMessageDate.toLong()
            } else {
                other.lastSyncDate
            }
        } catch (exception: NumberFormatException) {
            date2 = 0
        }

        return if (date1 > date2) {
            -1
        } else if (date1 < date2) {
            1
        } else {
            // The dates are equals, compare the names
            // noinspection UseCompareMethod
            name.compareTo(other.name)
        }
    }

    /**
     * Equality depends only on remoteJid; localJid, id and every other field are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other is RallavikChat) {
            return other.remoteJid == remoteJid
        }
        return false
    }

    /**
     * localId is assigned only by the parcel constructor and otherwise stays 0.
     */
    override fun hashCode(): Int {
        return localId
    }

    override fun toString(): String {
        return ("RallavikChat(localJid=$localJid, remoteJid=$remoteJid, id='$id', localId=$localId, createdAt=$createdAt," +
                " typingMessageText='$typingMessageText', name='$name', unreadCount=$unreadCount," +
                " selfDestruction=$selfDestruction, chatType=$chatType, state=$state," +
                " lastSyncDate=$lastSyncDate, photo=${photo?.contentToString()}, photoHash='$photoHash'," +
                " isMuted=$isMuted, notificationsPrivacy=$notificationsPrivacy, usesAlias=$usesAlias," +
                " key='$key', isNewDialog=$isNewDialog, lastMessageDate='$lastMessageDate', lastMessageIsMine=$lastMessageIsMine," +
                " lastMessageText='$lastMessageText', lastMessageType='$lastMessageType'," +
                " lastMessageUser='$lastMessageUser', lastMessageStatus=$lastMessageStatus," +
                " lastMessagePlatform='$lastMessagePlatform', lastMessageDuration=$lastMessageDuration, autoRepliedAt='$autoRepliedAt')")
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the read order in the parcel constructor exactly. Fields not written
     * here come back with their init or declaration defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(localJid, flags)
        dest.writeParcelable(remoteJid, flags)
        dest.writeInt(localId)
        dest.writeString(id)
        dest.writeString(typingMessageText)
        dest.writeString(name)
        dest.writeInt(unreadCount)
        dest.writeInt(selfDestruction)
        dest.writeInt(chatType)
        dest.writeInt(state)
        dest.writeLong(lastSyncDate)
        // A null photo is written so that createByteArray reads it back as null.
        dest.writeByteArray(photo)
        dest.writeString(photoHash)
        // Booleans travel as a single byte, 1 or 0, and are read back as true for any non-zero
        // byte.
        dest.writeByte((if (isMuted) 1 else 0).toByte())
        dest.writeInt(notificationsPrivacy)
        dest.writeByte((if (usesAlias) 1 else 0).toByte())
        dest.writeString(key)
        dest.writeByte((if (isNewDialog) 1 else 0).toByte())
        // createdAt is written last, and reading it last replaces the time set by init.
        dest.writeLong(createdAt)
    }

    companion object {
        /**
         * Describes some additional constraints to [Parcelable] objects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<RallavikChat> = object : Parcelable.Creator<RallavikChat> {
            override fun createFromParcel(parcel: Parcel): RallavikChat {
                return RallavikChat(parcel)
            }

            override fun newArray(size: Int): Array<RallavikChat?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The new chat keeps the random id from init; only the name and avatar data come from the
         * contact.
         */
        fun createChat(localJid: JidRallavik, contact: Contact2): RallavikChat {
            val chat = RallavikChat(localJid, contact.jid)
            chat.id = UniqueIdGenerator.nextId
            chat.isNewDialog = true
            // One-to-one chat
            chat.chatType = 1
            chat.name = contact.displayName
            chat.photo = contact.avatar
            chat.photoHash = contact.avatarHash
            return chat
        }

        fun createGroupChat(localJid: JidRallavik): RallavikChat {
            val id = UniqueIdGenerator.nextId
            val remoteJid = JidRallavik(id + "@muc.example")

            val chat = RallavikChat(localJid, remoteJid)
            chat.id = id
            // Group chat
            chat.chatType = 2
            // With no name supplied, the group is named after its JID local part, e.g. "abc".
            chat.name = chat.remoteJid.entityBareJid.localpart.toString()
            return chat
        }

        fun createChat(localJid: JidRallavik, jid: JidRallavik): RallavikChat {
            val chat = RallavikChat(localJid, jid)
            chat.id = UniqueIdGenerator.nextId
            chat.name = chat.remoteJid.entityBareJid.localpart.toString()
            chat.isNewDialog = true
            // One-to-one chat
            chat.chatType = 1
            return chat
        }

        fun createGroupChat(remoteJid: JidRallavik, localJid: JidRallavik): RallavikChat {
            val chat = RallavikChat(localJid, remoteJid)
            // The name is left empty and isNewDialog stays false.
            chat.id = remoteJid.entityBareJid.localpart.toString()
            // Group chat
            chat.chatType = 2
            return chat
        }

        fun createGroupChat(name: String, remoteJid: JidRallavik, localJid: JidRallavik): RallavikChat {
            val chat = RallavikChat(localJid, remoteJid)
            chat.id = remoteJid.entityBareJid.localpart.toString()
            // Group chat
            chat.chatType = 2
            chat.name = name
            return chat
        }
    }

    /**
     * Recreates a chat from a [Parcel].
     * @param parcel The parcel to read from.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<JidRallavik>(JidRallavik::class.java.classLoader)!!,
        parcel.readParcelable<JidRallavik>(JidRallavik::class.java.classLoader)!!) {
        localId = parcel.readInt()
        id = parcel.readString()!!
        typingMessageText = parcel.readString()!!
        name = parcel.readString()!!
        // This goes through the setter, so a negative parceled count becomes 0.
        unreadCount = parcel.readInt()
        selfDestruction = parcel.readInt()
        chatType = parcel.readInt()
        state = parcel.readInt()
        lastSyncDate = parcel.readLong()
        photo = parcel.createByteArray()
        photoHash = parcel.readString()!!
        isMuted = parcel.readByte() != 0.toByte()
        notificationsPrivacy = parcel.readInt()
        usesAlias = parcel.readByte() != 0.toByte()
        key = parcel.readString()!!
        isNewDialog = parcel.readByte() != 0.toByte()
        createdAt = parcel.readLong()
    }
}
