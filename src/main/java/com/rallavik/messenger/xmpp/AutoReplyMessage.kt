package com.rallavik.messenger.xmpp

import q.d.a.i_2

/**
 * Type stays chat and no license is attached; subtype and body share one string.
 */
class AutoReplyMessage(to: i_2) : MessageBuilder() {

    init {
        setTo(to)
        addSubtype("chat.autoreplay")// subtype
        setBody("chat.autoreplay")
    }
}
