/*
 * Builds a chat-state stanza announcing the gone state, tagged with the license and the chat.state
 * subtype; the caller chooses the stanza type and the body stays empty.
 */
package com.rallavik.messenger.xmpp

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension

class GoneStateMessage(type: Message.Type, licenseId: Int) : MessageBuilder() {

    init {
        setType(type)
        addSubtype("chat.state")// subtype
        setBody("")
        addLicense(licenseId)
        extensions.add(ChatStateExtension(ChatState.gone))
    }
}
