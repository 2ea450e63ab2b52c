package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.ContactExtension
import q.d.a.i_2

/**
 * Carries only the license inside ContactExtension; no subtype or body, and type stays chat.
 */
class ContactMessage(to: i_2, licenseId: Int) : MessageBuilder() {
    init {
        setTo(to)
        extensions.add(ContactExtension(licenseId))
    }
}
