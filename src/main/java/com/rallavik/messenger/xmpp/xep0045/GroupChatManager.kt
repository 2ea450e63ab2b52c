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
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.bookmarks.BookmarkManager
import org.jivesoftware.smackx.muc.InvitationListener
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.xmpp.GroupSubjectMessage
import com.rallavik.messenger.xmpp.InviteMessage
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.KickMessage2
import com.rallavik.messenger.xmpp.MessageBuilder
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.TextMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jxmpp.jid.EntityFullJid

class GroupChatManager : GroupChatHandler.GroupChatListener {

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
        MultiUserChatManager.getInstanceFor(connection).removeInvitationListener(invitationListener)
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(invitationListener)
        bookmarkManager = BookmarkManager.getBookmarkManager(connection)
        try {
            bookmarkManager?.bookmarkedConferences?.filter { it.isAutoJoin }?.forEach { joinRoom(it.jid) }
        } catch (e: Exception) {
            Logger.log("bookmarks not loaded: $e")
        }
    }

    /** An invitation into a room made by someone else: its group chat is stored and the room entered. */
    private val invitationListener = InvitationListener { _, muc, _, _, _, _, _ ->
        val own = SessionManager.getInstance().account?.jid ?: return@InvitationListener
        val chat = chatStore.getChat(JidRallavik(muc.room)) ?: RallavikChat.createGroupChat(JidRallavik(muc.room), own).also { chatStore.addChat(it) }
        enterRoom(chat, muc) {}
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
            val chat = chatStore.getChat(JidRallavik(jid))
            chat?.let { registerRoom(it.id, muc) }   // before the join, as in enterRoom
            if (!muc.isJoined) muc.join(composeResource(session.nickname, user))
            state.room = muc
            chat?.let {
                // The stored participants follow the room's owner, admin and member lists.
                com.rallavik.messenger.utils.ChatUtils.getExecutor().execute(OccupantSyncTask(this, muc, it))
            }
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
            chatStore.updateRole(it)
        }
    }

    //region rooms as the screens use them
    /** Creates the room [name] with [contacts] (CreateRoomCoroutine); [callback] gets the chat. */
    fun createGroup(name: String, contacts: ArrayList<ContactModel>, callback: MucRoomCallback) {
        GlobalScope.launch { createRoom(name, contacts, callback) }
    }

    /** Makes [participants] members of the room, invites them and announces them to the room. */
    fun addParticipantsToRoom(muc: MultiUserChat, participants: ArrayList<Participant>) {
        val granted = ArrayList<Participant>()
        // one request a participant: the server applies only the first item of a request
        participants.forEach {
            try {
                muc.grantMembership(it.jid.entityBareJid)
                granted.add(it)
            } catch (e: XMPPException.XMPPErrorException) {
                Logger.log("grantMembership failed: ${e.message}")
            } catch (e: SmackException.NoResponseException) {
                Logger.log("grantMembership failed: ${e.message}")
            }
        }
        // one invitation a participant: the server reads only the first invite of a message
        granted.forEach { connectionManager.connection?.sendStanza(InviteMessage(SessionManager.getInstance().nickname, muc.room, arrayListOf(it)).build()) }
        OccupantsSendLambda(muc.room.localpart.toString(), muc)(granted)
    }

    /** Routes the room's messages and occupant events to a handler over the stored chat [id]. */
    fun registerRoom(id: String, muc: MultiUserChat) {
        val chat = chatStore.findChat(id) ?: return
        roomsByJid.getOrPut(muc.room) {
            GroupChatHandler(chat, muc, chatStore).also { it.setGroupChatListener(this) }
        }
    }

    /** Enters the room of [chat] and registers it; [callback] gets whether it is entered. */
    fun enterRoom(chat: RallavikChat, muc: MultiUserChat, callback: (Boolean) -> Unit) {
        val session = SessionManager.getInstance()
        val entered = try {
            // registered first: the room's subject and history come while the join is answered
            registerRoom(chat.id, muc)
            if (!muc.isJoined) muc.join(composeResource(session.nickname, connectionManager.getUserJid()))
            true
        } catch (e: Exception) {
            Logger.log("enter ${muc.room} failed: $e")
            false
        }
        callback(entered)
    }

    /** Enters the room of a chat whose creation or entry failed; the chat is a group again on success. */
    fun joinRoom(chat: RallavikChat, participants: ArrayList<Participant>, callback: MucRoomCallback) {
        val muc = getMultiUserChat(chat.remoteJid.entityBareJid) ?: return callback.onRoomLeft()
        enterRoom(chat, muc) { entered ->
            if (entered) {
                participants.forEach { chatStore.onParticipantLoaded(it) }
                chatStore.setChatStatus(chat, com.rallavik.messenger.chat.model.ChatType.GROUP_CHAT)
                callback.onRoomChanged(chat)
            } else {
                callback.onRoomLeft()
            }
        }
    }

    /** A room chat named in a push: entered, so its messages arrive. */
    fun persistChatStatic(chat: RallavikChat) {
        getMultiUserChat(chat.remoteJid.entityBareJid)?.let { enterRoom(chat, it) {} }
    }

    /** Renames the room through its subject; [callback] is told whether the room took it. */
    fun renameChat(chat: RallavikChat, name: String, callback: OutGoingMessageCallback) {
        try {
            val muc = getMultiUserChat(chat.remoteJid.entityBareJid) ?: throw IllegalStateException("no connection")
            muc.sendMessage(GroupSubjectMessage(name, SessionManager.getInstance().nickname).build())
            callback.onMessageSent()
        } catch (e: Exception) {
            Logger.log("rename ${chat.remoteJid.bareJidString} failed: $e")
            callback.onMessageFailed()
        }
    }

    /** Sends the notice [message] to one participant, encrypted with that participant's key. */
    fun sendChatMessage(jid: JidRallavik, message: ChatMessage) {
        MucKeyRepository.getInstance().fetchPublicKey(jid.bareJidString, object : MucKeyRepository.KeyCallback {
            override fun onKeysReady(id: String, key: String, key_priv: String) {
                val session = SessionManager.getInstance()
                val stanza = TextMessage(Message.Type.chat, session.nickname, CryptoHelper.encryptWithPublicKey(message.body, key),
                    message.messageType, -1, session.cachedState).build()
                stanza.setTo(jid.entityBareJid)
                try {
                    connectionManager.connection?.sendStanza(stanza)
                } catch (e: Exception) {
                    connectionManager.testConnection(true)
                }
            }

            override fun onFailure() {}
        })
    }

    /** Sends the room's photo [file] (uploaded, then announced to the room). */
    fun changeRoomAvatar(chat: RallavikChat, file: File) {
        roomsByJid[chat.remoteJid.entityBareJid]?.sendFile(file)
    }

    /** Grants [participant] the admin affiliation and tells the room. */
    fun makeAdmin(chat: RallavikChat, participant: Participant) {
        val muc = getMultiUserChat(chat.remoteJid.entityBareJid) ?: return
        try {
            muc.grantAdmin(participant.jid.entityBareJid)
            val occupants = OccupantsExtension(listOf(OccupantExtension(participant.jid.bareJidString, 2, participant.nick)))
            val notice = MessageBuilder(type = Message.Type.groupchat).addSubtype("chat.admin.granted").build()
            notice.addExtension(occupants)
            muc.sendMessage(notice)
            participant.role = 2
            chatStore.updateRole(participant)
        } catch (e: Exception) {
            Logger.log("makeAdmin failed: $e")
        }
    }

    /** Removes [participant] from the room [roomJid] and tells the room; [callback] runs once removed. */
    fun kickParticipant(roomJid: JidRallavik, participant: Participant, callback: MucJoinCallback) {
        val muc = getMultiUserChat(roomJid.entityBareJid) ?: return
        if (!removeChatMembers(muc, participant.jid.bareJidString)) return
        val occupants = OccupantsExtension(listOf(OccupantExtension(participant.jid.bareJidString, participant.role, participant.nick)))
        val session = SessionManager.getInstance()
        try {
            muc.sendMessage(KickMessage2(session.nickname, participant.jid.bareJidString, occupants, session.cachedState).build())
        } catch (e: Exception) {
            connectionManager.testConnection(true)
        }
        chatStore.markChanged(participant)
        callback.onJoinComplete()
    }

    /** A screenshot was taken in a room with self-destructing messages: the room is told. */
    fun deleteChatMessages(chat: RallavikChat) {
        MessageSender.getInstance().sendScreenshotNotice(chat, getMultiUserChat(chat.remoteJid.entityBareJid)?.let { muc -> { stanza: Message -> muc.sendMessage(stanza) } })
    }
    //endregion

    //region GroupChatHandler.GroupChatListener
    /** An occupant entered the room: its stored role stays the one the server gave (OccupantSyncTask). */
    override fun onOccupantJoined(chat: RallavikChat, occupant: EntityFullJid) {
    }

    override fun onParticipantLeft(room: EntityBareJid, occupant: Participant) {
        chatStore.markChanged(occupant)
    }

    override fun onRoomBanned(room: EntityBareJid) {
        chatStore.getChat(JidRallavik(room))?.let { leaveRoomState(it) }
    }
    //endregion
}
