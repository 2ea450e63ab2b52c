/*
 * Builds the groupchat leave notice with the caller's body, the chat.leave subtype, license and
 * sender nick.
 */
package com.rallavik.messenger.xmpp

import org.jivesoftware.smack.packet.Message

class LeaveMessage(nick: String, body: String, licenseId: Int) : MessageBuilder() {
    init {
        setBody(body)
        setType(Message.Type.groupchat)
        addSubtype("chat.leave")
        addLicense(licenseId)
        addNick(nick)
    }
}
