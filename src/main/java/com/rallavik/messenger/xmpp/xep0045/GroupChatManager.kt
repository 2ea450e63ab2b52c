package com.rallavik.messenger.xmpp.xep0045

import app.logging.core.Logger
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.xmpp.AddOccupantsMessage
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.DisplayedMarkerMessage
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.bookmarks.BookmarkManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import java.util.concurrent.ConcurrentHashMap

class GroupChatManager {

    companion object {
        private val INSTANCE = GroupChatManager()

        @JvmStatic
        fun getInstance() = INSTANCE

        @JvmStatic
        fun instance() = INSTANCE
    }

    /** The room a message is being sent to, and whether a send waits for a room to be entered. */
    class RoomState {
        var room: MultiUserChat? = null
        var waiting = false

        fun setFlag(value: Boolean) {
            waiting = value
        }
    }

    val state = RoomState()
    val connectionManager: ConnectionManager
        get() = ConnectionManager.getInstance()
    val ackListener: StanzaListener = AckLogger
    var bookmarkManager: BookmarkManager? = null

    /** The store of chats, participants and messages (also written instance2). */
    val chatStore: ChatManager2
        get() = ChatManager2.getInstance()
    val instance2: ChatManager2
        get() = chatStore

    /** The handler of each room created or entered, by room JID. */
    val roomsByJid: MutableMap<EntityBareJid, GroupChatHandler> = ConcurrentHashMap()

    fun getMucManager2(connection: XMPPConnection): MultiUserChatManager = MultiUserChatManager.getInstanceFor(connection)

    /** The own occupant nickname in a room: "nick|user", user being the local part of the own JID. */
    fun composeResource(nick: String, userJid: String): Resourcepart = Resourcepart.from("$nick|${userJid.substringBefore('@')}")

    fun getMultiUserChat(jid: EntityBareJid): MultiUserChat? =
        connectionManager.connection?.let { MultiUserChatManager.getInstanceFor(it).getMultiUserChat(jid) }

    /**
     * Called once the connection is authenticated: rooms are rejoined on reconnection, and the
     * rooms bookmarked with autojoin are entered.
     */
    fun onConnected() {
        val connection = connectionManager.connection ?: return
        MultiUserChatManager.getInstanceFor(connection).setAutoJoinOnReconnect(true)
        bookmarkManager = BookmarkManager.getBookmarkManager(connection)
        try {
            bookmarkManager?.bookmarkedConferences?.filter { it.isAutoJoin }?.forEach { joinRoom(it.jid) }
        } catch (e: Exception) {
            Logger.log("bookmarks not loaded: $e")
        }
    }

    /** Enters the room again after a reconnection or when its chat opens. */
    fun reconnectRoom(jid: EntityBareJid) = joinRoom(jid)

    /** Stores the room's chat and bookmarks the room with autojoin, so the next login enters it. */
    fun persistChat(chat: RallavikChat) {
        chatStore.saveChat(chat)
        try {
            bookmarkManager?.addBookmarkedConference(chat.name, chat.remoteJid.entityBareJid, true, null, null)
        } catch (e: Exception) {
            Logger.log("bookmark of ${chat.remoteJid.bareJidString} not saved: $e")
        }
    }

    /** Leaves the room once a connection test answers; [callback] gets whether it was left. */
    fun leaveRoom(chat: RallavikChat, muc: MultiUserChat, callback: (Boolean) -> Unit) =
        connectionManager.testConnectionWithCallback(true, LeaveRoomAction(this, muc, chat, callback))

    fun leaveRoom(jid: EntityBareJid) {
        try {
            getMultiUserChat(jid)?.leave()
            bookmarkManager?.removeBookmarkedConference(jid)
        } catch (e: Exception) {
            Logger.log("leave ${jid} failed: $e")
        }
    }

    fun leaveRoomByJid(jid: String) = leaveRoom(JidCreate.entityBareFrom(jid))

    /** Tells the room that the message [id] was displayed. */
    fun markDisplayed(jid: EntityBareJid, id: String) {
        try {
            getMultiUserChat(jid)?.sendMessage(DisplayedMarkerMessage(Message.Type.groupchat, id, SessionManager.getInstance().cachedState).build())
        } catch (e: Exception) {
            connectionManager.testConnection(true)
        }
    }

    /** Enters the room as "nick|localpart", unless already in it. */
    fun joinRoom(jid: EntityBareJid) {
        val muc = getMultiUserChat(jid) ?: return
        val session = SessionManager.getInstance()
        val user = session.account?.jid?.entityBareJid?.localpart?.toString() ?: return
        try {
            if (!muc.isJoined) muc.join(composeResource(session.nickname, user))
            state.room = muc
        } catch (e: Exception) {
            Logger.log("join ${jid} failed: $e")
        }
    }

    /**
     * Sends the room's participant list as one occupants message through the given chat. It can be
     * passed wherever a function taking that list is expected.
     */
    class OccupantsSendLambda(private val roomJid: String, private val chat: MultiUserChat) :
        (ArrayList<Participant>) -> Unit {

        override fun invoke(participants: ArrayList<Participant>) {
            sendOccupants(participants)
        }

        private fun sendOccupants(participants: ArrayList<Participant>) {
            // An empty list sends nothing.
            if (participants.isNotEmpty()) {
                val sessionManager = SessionManager.getInstance()

                // The own account is announced with the local nickname instead of the stored one
                val cycleExtensions: List<OccupantExtension> = participants.map { participant ->
                    if (sessionManager.account?.jid?.bareJidString == participant.jid.bareJidString)
                        OccupantExtension(
                            participant.jid.bareJidString,
                            participant.role,
                            sessionManager.nickname
                        )
                    else {
                        OccupantExtension(participant.jid.bareJidString, participant.role, participant.nick)
                    }
                }
                val occupants = OccupantsExtension(cycleExtensions)
                val occupantsList = AddOccupantsMessage(
                    sessionManager.nickname,
                    occupants,
                    sessionManager.cachedState,
                    roomJid
                ).build()
                // A lost connection starts a connection test. The message is not resent here, and
                // an interruption is only printed.
                try {
                    chat.sendMessage(occupantsList)
                } catch (e: SmackException.NotConnectedException) {
                    e.printStackTrace()
                    ConnectionManager.getInstance()
                        .testConnection(true)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Logs each acknowledged stanza with its id and full XML.
     */
    object AckLogger: StanzaListener {
        override fun processStanza(packet: Stanza) {
            Logger.log(" server Acknowledge ${packet.stanzaId},${packet.toXML(null)}:")
        }
    }

    fun dialogCheck(message: ChatMessage) {
        if (state.room == null) {
            state.setFlag(true)
        }
        // Keys are fetched per dialog id, and the callback is handed this manager.
        MucKeyRepository.getInstance().fetchMucKeys(message.dialogId,
            SendMessageKeyCallback(DialogCheckCoroutine(message, this)))
    }

    /** Stores a member row for [jid] in the dialog [dialogId], shown under [name]. */
    fun addMember(dialogId: String, jid: com.rallavik.messenger.xmpp.JidRallavik, name: String) {
        chatStore.onParticipantLoaded(Participant.createParticipant(dialogId, jid, name))
    }

    /** Room creation failed: the chat is marked as a creation error and the caller told. */
    fun abortRoomCreation(chat: RallavikChat, callback: MucRoomCallback) {
        chatStore.setChatStatus(chat, com.rallavik.messenger.chat.model.ChatType.GROUP_CHAT_CREATE_ERROR)
        callback.onRoomLeft()
    }

    /** After leaving a room: its handler is dropped and the chat is disabled. */
    fun leaveRoomState(chat: RallavikChat) {
        roomsByJid.remove(chat.remoteJid.entityBareJid)
        chatStore.setChatStatus(chat, com.rallavik.messenger.chat.model.ChatType.GROUP_CHAT_DISABLED)
    }

    /** Revokes the membership of [jid] in the room on the server; false when that fails. */
    fun removeChatMembers(muc: MultiUserChat, jid: String): Boolean = try {
        muc.revokeMembership(JidCreate.from(jid))
        true
    } catch (e: Exception) {
        Logger.log("removeChatMembers failed: ${e.message}")
        false
    }

    /** Hands room ownership to [jid] on the server; a stored [participant] gets the owner role (1). */
    fun handleOwnerChange(muc: MultiUserChat, jid: EntityBareJid?, participant: Participant?) {
        if (jid == null) return
        try {
            muc.grantOwnership(jid)
        } catch (e: Exception) {
            Logger.log("handleOwnerChange failed: ${e.message}")
            return
        }
        participant?.let {
            it.role = 1
            chatStore.delete(it)
        }
    }
}
