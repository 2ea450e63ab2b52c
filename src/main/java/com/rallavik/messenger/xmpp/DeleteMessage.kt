/*
 * Builds a license-tagged delete notice naming the target message's id; the stanza type goes to
 * the base constructor and the body repeats the subtype.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.DeleteExtension
import org.jivesoftware.smack.packet.Message

class DeleteMessage(type: Message.Type, id: String, licenseId: Int) : MessageBuilder(type = type) {
    init {
        addLicense(licenseId)// license
        addSubtype("chat.message.delete")// subtype
        setBody("chat.message.delete")
        extensions.add(DeleteExtension(id))
    }
}
