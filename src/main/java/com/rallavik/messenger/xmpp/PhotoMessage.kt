/*
 * Builds a bodiless groupchat chat.photo stanza carrying a photo extension with the given hash.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.PhotoExtension
import org.jivesoftware.smack.packet.Message

class PhotoMessage(hash: String) : MessageBuilder() {
    init {
        setType(Message.Type.groupchat)
        extensions.add(PhotoExtension(hash))
        addSubtype("chat.photo")
    }
}
