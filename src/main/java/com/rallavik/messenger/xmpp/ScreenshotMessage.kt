/*
 * Builds a markable chat.screenshot stanza with the caller's body and type, plus license, nick and
 * platform extensions.
 */
package com.rallavik.messenger.xmpp

import org.jivesoftware.smack.packet.Message

class ScreenshotMessage(type: Message.Type, nick: String, body: String, licenseId: Int) : MessageBuilder() {
    init {
        setBody(body)
        setType(type)
        addSubtype("chat.screenshot")// subtype
        addLicense(licenseId)// license
        addNick(nick)
        addPlatform()
        addMarkable()
    }
}
