/*
 * Builds the groupchat kick notice with the caller's body, the chat.kick subtype, license, sender
 * nick and the caller's occupants extension.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension
import org.jivesoftware.smack.packet.Message

class KickMessage2(nick: String, body: String, occupantsExtension: OccupantsExtension, licenseId: Int) : MessageBuilder() {
    init {
        setBody(body)
        setType(Message.Type.groupchat)
        addSubtype("chat.kick")
        addLicense(licenseId)
        addNick(nick)
        extensions.add(occupantsExtension)
    }
}
