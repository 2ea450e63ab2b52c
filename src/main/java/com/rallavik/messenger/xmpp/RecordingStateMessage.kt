/*
 * Builds a chat-state stanza signalling recording through the app's own recording extension rather
 * than a standard chat state, tagged with license, sender nick and an empty body.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.ChatState2
import com.rallavik.messenger.xmpp.extensions.RecordingExtension
import org.jivesoftware.smack.packet.Message

class RecordingStateMessage (type: Message.Type, nick: String, licenseId:Int) : MessageBuilder() {

    init {
        setType(type)
        addSubtype("chat.state")// subtype
        setBody("")
        addLicense(licenseId)
        extensions.add(RecordingExtension(ChatState2.recording))
        addNick(nick)
    }
}
