/*
 * Creates a new members-only group chat as a GroupChatManager extension. It first writes the local
 * chat and its participant records, then creates or joins the MUC room over the current connection
 * and configures the room when it is newly created. Finally it requests MUC keys, and their
 * callback completes the setup. Any of the four caught exception types marks the chat with status
 * 4, tells the caller the room was left and stops key creation.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.utils.ChatUtils.FileUtils
import com.rallavik.messenger.xmpp.ConnectionManager
import com.orhanobut.logger.Logger
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.xdata.FormField
import org.jxmpp.stringprep.XmppStringprepException

suspend fun GroupChatManager.createRoom(
    roomName: String,
    contacts: ArrayList<ContactModel>,
    callback: MucRoomCallback,
) {
    // Without an active account the call returns before any chat is created.
    val account = SessionHolder.getInstance().account ?: return
    var ok = true
    val jid = account.jid
    val participants = arrayListOf<Participant>()
    val chat = RallavikChat.createGroupChat(account.jid).apply {
        name = roomName
        lastSyncDate = FileUtils.getLastSyncDate()
        lastMessageDate = FileUtils.getLastMessageDate()
    }
    // The chat and its participants are stored before any network call, so every failure path
    // below has a chat record to mark.
    instance2.addChat(chat)
    contacts.map { Participant.createParticipant(chat.id, it.jid, it.title) }.forEach {
        participants.add(it)
        instance2.onParticipantLoaded(it)
    }
    // The let block yields Unit, so the trailing elvis calls abortRoomCreation only when there is
    // no connection.
    connectionManager.connection?.let {
        val muc = getMucManager2(it)
        val multiUserChat = muc.getMultiUserChat(chat.remoteJid.entityBareJid)
        // The handler is put into roomsByJid before createOrJoin, so it is registered before the
        // room is joined.
        val roomHandler = GroupChatHandler(chat, multiUserChat, instance2).also {
            it.setGroupChatListener(GroupChatManager.getInstance())
        }
        roomsByJid[chat.remoteJid.entityBareJid] = roomHandler
        val resource = composeResource(
            SessionHolder.getInstance().nickname,
            connectionManager.getUserJid(),
        )
        try {
            // Smack's createOrJoin returns a handle only for a newly created room. When an
            // existing room is joined it returns null, and configuration, subject and bookmark are
            // skipped. ok stays true in that case, so keys are still requested.
            if (multiUserChat.createOrJoin(resource) != null) {
                Logger.d("roomCreate", "createRoomAndSendInvites", resource)
                // A member-list field is added as list-multi if absent, so the moderator and
                // participant answer below can be set.
                multiUserChat.configurationForm.createAnswerForm().apply {
                    // the server form may lack the member list field
                    if (getField("muc#roomconfig_getmemberlist") == null) {
                        val field = FormField("muc#roomconfig_getmemberlist")
                        field.type = FormField.Type.list_multi
                        addField(field)
                    }
                    setAnswer("muc#roomconfig_roomname", roomName)
                    setAnswer("muc#roomconfig_membersonly", true)
                    setAnswer("muc#roomconfig_getmemberlist", listOf("moderator", "participant"))
                    multiUserChat.sendConfigurationForm(this)
                }
                multiUserChat.changeSubject(roomName)
                // Bookmarked with autojoin true, the same resource as the nickname and an empty
                // password; this step is skipped when bookmarkManager is null.
                bookmarkManager?.addBookmarkedConference(
                    roomName,
                    multiUserChat.room,
                    true,
                    resource,
                    "",
                )
            }
        } catch (e: XMPPException.XMPPErrorException) {
            instance2.setChatStatus(chat, 4)
            callback.onRoomLeft()
            e.printStackTrace()
            ok = false
        } catch (e: SmackException) {
            instance2.setChatStatus(chat, 4)
            callback.onRoomLeft()
            ok = false
            e.printStackTrace()
            ConnectionManager.getInstance().testConnection(true)
        } catch (e: InterruptedException) {
            instance2.setChatStatus(chat, 4)
            callback.onRoomLeft()
            e.printStackTrace()
            ok = false
        } catch (e: XmppStringprepException) {
            instance2.setChatStatus(chat, 4)
            callback.onRoomLeft()
            e.printStackTrace()
            ok = false
        }
        // Key creation runs only when no caught exception cleared ok; exception types not caught
        // above propagate out of createRoom.
        if (ok) {
            MucKeyRepository.getInstance().createMucKeys2(
                chat.id,
                CreateRoomCallback(
                    this,
                    roomName,
                    contacts,
                    callback,
                    multiUserChat,
                    chat,
                    participants,
                    jid,
                ),
            )
        }
    } ?: abortRoomCreation(chat, callback)
}
