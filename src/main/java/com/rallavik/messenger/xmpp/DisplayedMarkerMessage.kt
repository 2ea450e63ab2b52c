/*
 * Builds a displayed marker pointing at the given message id, with the caller's stanza type, the
 * license and a body that repeats the subtype.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.DisplayedExtension
import org.jivesoftware.smack.packet.Message

class DisplayedMarkerMessage(type: Message.Type, id: String, licenseId: Int):MessageBuilder(type = type) {
    init {
        addSubtype("chat.marker")// subtype
        setBody("chat.marker")
        extensions.add(DisplayedExtension(id))
        addLicense(licenseId)
    }
}
