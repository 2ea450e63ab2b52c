/*
 * Builds a groupchat stanza that sets the room subject and carries the sender's nick; unlike
 * MessageBuilder subclasses it adds no datetime, subtype or license extension.
 */
package com.rallavik.messenger.xmpp

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.nick.packet.Nick

class GroupSubjectMessage(private val subject: String, private val nick: String) {

    fun build(): Message {
        val message = Message()

        message.setType(Message.Type.groupchat)
        message.setSubject(subject)
        message.addExtension(Nick(nick))

        return message
    }
}
