/*
 * Finishes group-room creation once MUC keys are produced for the chat, or marks the chat failed
 * when key creation fails. On success it records the join, adds the collected participants to the
 * room and registers the room under the key id. It then notifies the caller, loads the signed-in
 * account as owner and stores one notification for each invited contact.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import org.jivesoftware.smackx.muc.MultiUserChat

class CreateRoomCallback(
    private val manager: GroupChatManager,
    private val roomName: String,
    private val contacts: ArrayList<ContactModel>,
    private val callback: MucRoomCallback,
    private val room: MultiUserChat,
    private val chat: RallavikChat,
    private val participants: ArrayList<Participant>,
    private val jid: JidRallavik,
) : MucKeyRepository.KeyCallback {
    override fun onKeysReady(
        id: String,
        publicKey: String,
        privateKey: String,
    ) {
        // The steps run in this order: repository join, room membership and registration; only
        // then is the caller told the room changed, before the owner and notification records are
        // written.
        ChatRepository.getInstance().joinRoom(chat.id, chat.remoteJid, roomName)
        manager.addParticipantsToRoom(room, participants)
        manager.registerRoom(id, room)

        callback.onRoomChanged(chat)

        val ownerName = ApplicationSingleton.isExtensionsEnabled().getString(R.string.MultiUserChatControllerLabelYou)
        val currentParticipant = Participant.createOwner(chat.id, jid, ownerName)

        manager.instance2.onParticipantLoaded(currentParticipant)
        // Each invited contact yields one notification. Its text is the action string formatted
        // with the contact's display name, its sender is the room's bare JID, and its timestamp is
        // the synced clock's current time as a string.
        for (contact in contacts) {
            val mes = ApplicationSingleton.isExtensionsEnabled()
                .getString(R.string.MultiUserChatControllerActionYouAddUser).format(contact.displayName)
            ChatManager2.ChatDependencies.getInstance().storeMessage(
                ChatMessage.createNotificationMessage(
                    UniqueIdGenerator.nextId(),
                    chat.id,
                    JidRallavik(room.room.asEntityBareJidString()),
                    mes,
                    SyncedClock.getInstance().getCurrentTime().toString(),
                ),
            )
        }
    }

    /**
     * On failure no join, registration or participant step runs; the chat is only marked and the
     * caller is told the room was left.
     */
    override fun onFailure() {
        // status 4 marks the chat as failed
        manager.instance2.setChatStatus(chat, 4)
        callback.onRoomLeft()
    }
}
