package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.events.UpdateMessageEvent
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.utils.ChatUtils
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smackx.delay.packet.DelayInformation

/**
 * Callback that marks an outgoing message as received and broadcasts its updated status.
 *
 * @param delayInformation delay info containing the server timestamp
 * @param jid JID the received mark is stored for
 * @param messageId ID of the received message
 */
internal class DeliveryStatusCallback(private val delayInformation: DelayInformation?,
                                      private val jid: JidRallavik,
                                      private val messageId: String) : (ChatMessage?) -> Unit {
    override fun invoke(message: ChatMessage?) {
        // Only the user's own messages whose 8 bit is still clear are handled, so a repeated
        // receipt leaves an already marked message untouched.
        if (message != null && message.isMine && (message.status and 8) != 8) {
            // mark received state
            ChatRepository.getInstance().markReceived(jid, messageId,
                    delayInformation?.stamp?.time?.toString() ?: ChatUtils.getCurrentTimeMillis().toString())

            // check if flag was successfully set
            if (ChatRepository.getInstance().isReceived(messageId)) {
                // message in cache, update status
                message.status = message.status and 2.inv()
                // Bit 2 is cleared before bit 8 is set; for example, status 2 becomes 0, then 8.
                message.status = message.status or 8
                ChatRepository.getInstance().saveMessage(message)

                EventBus.getDefault().post(UpdateMessageEvent(message))

                val chat = ChatManager2.getInstance().getChat(message.remoteJid)

                if (chat != null) {
                    val last = ChatRepository.getInstance().getLastMessage(chat.id)

                    // The chat list entry is refreshed only when this message is the chat's latest
                    // one; a missing last message never matches.
                    if (last?.id == message.id) {
                        ChatManager2.getInstance().updateLastMessage(chat, message)
                    }
                }
            }
        }
    }
}
