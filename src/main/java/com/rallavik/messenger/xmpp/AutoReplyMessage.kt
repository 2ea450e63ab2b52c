/*
 * Builds a chat-type auto-reply stanza to one JID whose body repeats its subtype string.
 */
package com.rallavik.messenger.xmpp

import org.jxmpp.jid.Jid

class AutoReplyMessage(to: Jid) : MessageBuilder() {

    init {
        setTo(to)
        addSubtype("chat.autoreplay")// subtype
        setBody("chat.autoreplay")
    }
}
