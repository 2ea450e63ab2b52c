/*
 * Builds an ordinary text message and serves as the base for replies: body and type go to the base
 * constructor, then the init block appends subtype, license, nick, message type, platform,
 * markable and self-destruction extensions.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.MessageTypeExtension
import com.rallavik.messenger.xmpp.extensions.SelfdestructionExtension
import org.jivesoftware.smack.packet.Message

open class TextMessage(type: Message.Type, nick: String, body: String, messageType: String, selfDestructionTime: Int, licenseId: Int) : MessageBuilder(type = type, body = body) {
    init {
        addSubtype("chat.message")// subtype
        addLicense(licenseId)// license
        addNick(nick)//Nickname
        extensions.add(MessageTypeExtension(messageType))//Message type
        addPlatform()// platform
        addMarkable()// markable

        extensions.add(SelfdestructionExtension(selfDestructionTime))//SelfDestruction
    }
}
