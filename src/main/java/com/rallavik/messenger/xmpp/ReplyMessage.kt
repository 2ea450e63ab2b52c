/*
 * Builds a text message that also points at the message being answered; TextMessage's init runs
 * first, so the reply extension follows all of its extensions.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.ReplyExtension
import org.jivesoftware.smack.packet.Message

class ReplyMessage(
        type: Message.Type, nick: String, body: String,
        messageType: String, selfDestructionTime: Int,
        replyingToId: String, licenseId: Int
) : TextMessage(type, nick, body, messageType, selfDestructionTime, licenseId) {

    init {
        extensions.add(ReplyExtension(replyingToId))
    }
}
