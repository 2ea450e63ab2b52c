/*
 * Builds a chat-type stanza to one JID that carries a contact extension for the license but no
 * subtype or body.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.ContactExtension
import org.jxmpp.jid.Jid

class ContactMessage(to: Jid, licenseId: Int) : MessageBuilder() {
    init {
        setTo(to)
        extensions.add(ContactExtension(licenseId))
    }
}
