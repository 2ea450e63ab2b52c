/*
 * Collects the parts of an outgoing Smack Message and assembles them in build(). Construction
 * fixes a stanza id, a default chat type and a timestamp extension; subclass init blocks then set
 * body, type or recipient and append extensions, which build() copies in the order added.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.DatetimeExtension
import com.rallavik.messenger.xmpp.extensions.LicenseExtension
import com.rallavik.messenger.xmpp.extensions.MarkableExtension
import com.rallavik.messenger.xmpp.extensions.PlatformExtension
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.nick.packet.Nick
import org.jxmpp.jid.Jid

open class MessageBuilder(
        private var id: String = UniqueIdGenerator.generateId(),
        private var body: String? = null,
        private var type: Message.Type = Message.Type.chat
) {
    /**
     * Public and mutable so subclasses can append extensions directly.
     */
    val extensions: MutableCollection<ExtensionElement> = mutableListOf()
    private var to: Jid? = null

    init {
        // Base init runs before any subclass init, so this timestamp, in epoch milliseconds, is
        // always the first extension and marks construction time, not build time.
        extensions.add(DatetimeExtension("" + System.currentTimeMillis()))
    }

    fun setTo(jid: Jid) {
        this.to = jid
    }

    fun addSubtype(subtype: String): MessageBuilder {
        extensions.add(SubtypeExtension(subtype))
        return this
    }

    fun addPlatform(): MessageBuilder {
        extensions.add(PlatformExtension("android"))
        return this
    }

    fun setBody(body: String): MessageBuilder {
        this.body = body
        return this
    }

    fun addNick(nick: String): MessageBuilder {
        extensions.add(Nick(nick))
        return this
    }

    fun addMarkable(): MessageBuilder {
        extensions.add(MarkableExtension())
        return this
    }

    fun setType(type: Message.Type): MessageBuilder {
        this.type = type
        return this
    }

    fun addLicense(licenseId: Int): MessageBuilder {
        extensions.add(LicenseExtension(licenseId))
        return this
    }

    fun build(): Message {
        val message = Message()

        message.setStanzaId(id)
        to?.let { message.setTo(it) }
        message.setType(type)
        // A null body adds no body element, while an empty string, as the chat-state subclasses
        // use, is still set.
        body?.let { message.setBody(it) }

        message.addExtensions(extensions)
        return message
    }
}
