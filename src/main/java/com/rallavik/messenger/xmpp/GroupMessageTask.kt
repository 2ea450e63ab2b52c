/*
 * Sends an already built group stanza after linking the local message to the recipients of its
 * dialog. Participants are loaded through a callback. The message id is linked to each
 * participant's bare JID or, when none are known, to one participant created from the remote JID.
 * Both branches then share one send path: look up the chat, register an acknowledgement listener
 * for the stanza id, stamp the send time and send; a lost connection triggers a reconnect check.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.extensions.DateSentExtension
import com.orhanobut.logger.Logger
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.sm.StreamManagementException

/**
 * Task to send a groupchat message to all participants.
 */
internal fun MessageSender.groupMessageTask(message: ChatMessage, ownMessage: Message) {
    // A missing connection only triggers a connection test; the task does not stop here.
    if (connection == null) {
        ConnectionManager.getInstance().testConnection(true)
    }

    ChatManager2.getInstance().clearAll()

    ChatManager2.getInstance()
            .getParticipants(message.dialogId) { participants ->
                if (participants.isNotEmpty()) {
                    // link the message to every participant's jid
                    for (p in participants) {
                        ChatRepository.getInstance().linkMessageToJid(message.id, p.jid.bareJidString)
                    }
                    val chat = getChat(message.remoteJid.entityBareJid)

                    // Without a chat for the remote JID the lambda returns early: the links stay
                    // stored but nothing is sent.
                    if (chat == null) {
                        return@getParticipants
                    }

                    try {
                        try {
                            // The listener is registered before sending so it is in place when the
                            // server acknowledges this stanza id; if stream management is off, the
                            // error is logged and sending continues.
                            connection?.addStanzaIdAcknowledgedListener(ownMessage.stanzaId, sentAckListener)
                        } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
                            Logger.e(e.cause, "Failed to add stanza ack listener")
                        }
                        // The time is stamped at send time, not when the message was created.
                        ownMessage.addExtension(DateSentExtension(ChatUtils.getCurrentTimeMillis().toString()))
                        chat.send(ownMessage)
                        Logger.i("multiple sending message with id : " + message.id + " at " + System.currentTimeMillis())
                    } catch (e: SmackException.NotConnectedException) {
                        Logger.e(e.cause, "Failed to deliver message to server")

                        // re-init connection
                        ConnectionManager.getInstance().testConnection(true)
                    } catch (e: InterruptedException) {
                        Logger.e(e.cause, "Failed; interrupted exception message not send to server")
                    } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
                        Logger.e(e.cause, "Failed to add stanza ack listener")
                    }
                } else {
                    // With no participants known, one is built from the dialog id and remote JID
                    // with an empty third value and registered through onParticipantLoaded before
                    // linking.
                    val p = Participant.createParticipant(message.dialogId, message.remoteJid, "")

                    ChatManager2.getInstance().onParticipantLoaded(p)

                    // link the message to the participant's jid
                    ChatRepository.getInstance().linkMessageToJid(message.id, p.jid.bareJidString)

                    val chat = getChat(message.remoteJid.entityBareJid)

                    // Same early return as above when no chat exists.
                    if (chat == null) {
                        return@getParticipants
                    }

                    try {
                        try {
                            connection?.addStanzaIdAcknowledgedListener(ownMessage.stanzaId, sentAckListener)
                        } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
                            Logger.e(e.cause, "Failed to add stanza ack listener")
                        }
                        ownMessage.addExtension(DateSentExtension(ChatUtils.getCurrentTimeMillis().toString()))
                        chat.send(ownMessage)
                        Logger.i("multiple sending message with id : " + message.id + " at " + System.currentTimeMillis())
                    } catch (e: SmackException.NotConnectedException) {
                        Logger.e(e.cause, "Failed to deliver message to server")

                        // re-init connection
                        ConnectionManager.getInstance().testConnection(true)
                    } catch (e: InterruptedException) {
                        Logger.e(e.cause, "Failed; interrupted exception message not send to server")
                    } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
                        Logger.e(e.cause, "Failed to add stanza ack listener")
                    }
                }
            }
}
