/*
 * Builds a chat-type chat.signaling stanza whose body is the caller's payload.
 */
package com.rallavik.messenger.xmpp

import org.jivesoftware.smack.packet.Message

class SignalingMessage(body: String) : MessageBuilder() {
    init {
        addSubtype("chat.signaling")
        setType(Message.Type.chat)
        setBody(body)
    }
}
