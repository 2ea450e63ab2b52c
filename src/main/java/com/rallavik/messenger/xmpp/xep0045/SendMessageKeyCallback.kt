/*
 * Sends an encrypted group message once its keys are loaded. The body is encrypted with the loaded
 * public key, wrapped as a reply or plain text stanza, given the local message id as stanza id and
 * sent to the room. The message, the group chat manager and its ack listener all come from the
 * DialogCheckCoroutine it is given. If the room cannot be found nothing is sent, and a failed key
 * load is ignored.
 */
package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.data.KeyManager
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.ReplyMessage
import com.rallavik.messenger.xmpp.TextMessage
import com.rallavik.messenger.xmpp.extensions.DateSentExtension
import com.orhanobut.logger.Logger
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.sm.StreamManagementException
import org.jivesoftware.smack.tcp.XMPPTCPConnection

class SendMessageKeyCallback internal constructor(private val dialog: DialogCheckCoroutine) : KeyManager.KeyCallback {
  override fun onKeysLoaded(id: String, publicKey: String, privateKey: String) {
    val encryptMessage = CryptoHelper.instance
      .encrypt(dialog.message.body, publicKey)

    // A non-empty replyToMessageId selects ReplyMessage, and an empty one builds a TextMessage
    // with the same other fields.
    val message = if (dialog.message.replyToMessageId.isNotEmpty()) {
      ReplyMessage(
        Message.Type.groupchat,
        SessionHolder.instance().nickname,
        encryptMessage,
        dialog.message.messageType,
        dialog.message.selfDestruction,
        dialog.message.replyToMessageId,
        SessionHolder.instance().cachedState
      ).build()
    } else {
      TextMessage(
        Message.Type.groupchat,
        SessionHolder.instance().nickname,
        encryptMessage,
        dialog.message.messageType,
        dialog.message.selfDestruction,
        SessionHolder.instance().cachedState
      ).build()
    }
    // The stanza id is set to the local message id, so the acknowledgement listener registered
    // below is keyed to this message.
    message.stanzaId = dialog.message.id

    val muc = dialog.outer.getMultiUserChat(dialog.message.remoteJid.entityBareJid)
    if (muc != null) {
      try {
        val xmppConnection: XMPPTCPConnection? = dialog.outer.connectionManager.connection
        // Registered before sending so an early ack cannot be missed. If stream management is off
        // no listener is added and the message is still sent. A null connection still sends, but
        // without a listener.
        try {
          xmppConnection?.addStanzaIdAcknowledgedListener(message.stanzaId, dialog.outer.ackListener)
        } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
          Logger.e(e.cause, "Failed to add stanza ack listener")
        }
        // The send time is attached as a millisecond value in text form just before sending.
        message.addExtension(DateSentExtension(ChatUtils.getCurrentTimeMillis().toString()))
        message.setTo(muc.room)
        muc.sendMessage(message)
        Logger.i("multiple sending message with id : ${dialog.message.id} at ${System.currentTimeMillis()}")
      } catch (e: SmackException.NotConnectedException) {
        // On a lost connection the message is not sent; the failure is logged and a connection
        // test is forced, and nothing is retried here.
        Logger.e(e.cause, "Failed to deliver message to server")
        ConnectionManager.getInstance()
          .testConnection(true)
      } catch (e: InterruptedException) {
        Logger.e(e.cause, "Failed; interrupted exception message not send to server")
      } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
        Logger.e(e.cause, "Failed to add stanza ack listener")
      }
    }
  }

  override fun onFailed() {}
}
