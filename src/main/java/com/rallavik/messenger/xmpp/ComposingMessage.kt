/*
 * Builds a message that marks its sender as composing, set up entirely in its constructor from the
 * given type, nick and license.
 */
package com.rallavik.messenger.xmpp

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension

class ComposingMessage(type: Message.Type, nick: String, license: Int) : MessageBuilder() {

    init {
        this.setType(type)
        this.addSubtype("chat.state")
        this.setBody("")
        this.addLicense(license)
        // The composing state rides as a chat state extension, while the body stays empty.
        this.extensions.add(ChatStateExtension(ChatState.composing))
        this.addNick(nick)
    }


}
