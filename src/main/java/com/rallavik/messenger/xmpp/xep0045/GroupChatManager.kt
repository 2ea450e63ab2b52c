package com.rallavik.messenger.xmpp.xep0045

import app.logging.core.Logger
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.xmpp.AddOccupantsMessage
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.muc.MultiUserChat

class GroupChatManager {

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
                // A lost connection flags the connection manager as reconnecting. The message is
                // not resent here, and an interruption is only printed.
                try {
                    chat.sendMessage(occupantsList)
                } catch (e: SmackException.NotConnectedException) {
                    e.printStackTrace()
                    ConnectionManager.getInstance()
                        .setReconnecting(true)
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
            Logger.log(" server Acknowledge ${packet.stanzaId},${packet.toXML()}:")
        }
    }

    fun dialogCheck(message: ChatMessage) {
        if (state.room == null) {
            state.setFlag(true)
        }
        // Keys are fetched per dialog id, and the callback is handed this manager.
        MucKeyRepository.getInstance().fetchMucKeys(message.dialogId,
            SendMessageKeyCallback(this))
    }
}
