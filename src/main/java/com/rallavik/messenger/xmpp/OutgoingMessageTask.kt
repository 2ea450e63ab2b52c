/*
 * Sends a one-to-one text message encrypted for its recipient. The recipient's public key is
 * fetched through a callback. Once it is ready, the body is encrypted with it and wrapped in a
 * reply stanza when a reply target is set, or in a plain text stanza otherwise; both carry the
 * sender's nickname and cached state. The stanza then takes the same acknowledgement, timestamp
 * and send path as group messages.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.cache.MucKeyRepository
import com.rallavik.messenger.cache.MucKeyRepository.KeyCallback
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.extensions.DateSentExtension
import com.orhanobut.logger.Logger
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.sm.StreamManagementException

/**
 * Task for sending a single message to the server.
 */
internal fun MessageSender.outgoingMessageTask(message: ChatMessage) {
    // Only a connection test is triggered; the key fetch and the send still go ahead.
    if (connection == null) {
        ConnectionManager.getInstance().testConnection(true)
    }

    MucKeyRepository.getInstance().fetchPublicKey(message.remoteJid.bareJidString, object : KeyCallback {
        override fun onKeysReady(id: String, publicKey: String, privateKey: String) {
            // Only the public key is used; the id and private key delivered with it are not read.
            val mess = CryptoHelper.encryptWithPublicKey(message.body, publicKey)

            val stanza = if (message.replyToMessageId.isNotEmpty()) {
                ReplyMessage(Message.Type.chat,
                        SessionHolder.getInstance().nickname,
                        mess,
                        message.messageType,
                        message.selfDestruction,
                        message.replyToMessageId,
                        SessionHolder.getInstance().cachedState).build()
            }
            else {
                TextMessage(Message.Type.chat,
                        SessionHolder.getInstance().nickname,
                        mess,
                        message.messageType,
                        message.selfDestruction,
                        SessionHolder.getInstance().cachedState).build()
            }
            // Setting the stanza id to the local message id keys the acknowledgement listener
            // registered below to this message.
            stanza.stanzaId = message.id
            val chat = getChat(message.remoteJid.entityBareJid)

            // With no chat for the recipient, onKeysReady returns without sending.
            if (chat == null) {
                return
            }

            try {
                try {
                    connection?.addStanzaIdAcknowledgedListener(stanza.stanzaId, sentAckListener)
                } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
                    Logger.e(e.cause, "Failed to add stanza ack listener")
                }
                stanza.addExtension(DateSentExtension(ChatUtils.getCurrentTimeMillis().toString()))
                chat.send(stanza)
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

        // A failed key fetch does nothing, so this task leaves the message unsent.
        override fun onFailure() {

        }
    })
}
