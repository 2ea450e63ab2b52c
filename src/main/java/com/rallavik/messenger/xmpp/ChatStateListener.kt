/*
 * Stanza listener that looks up the SubtypeExtension, by its element name and namespace, on each
 * processed stanza. When a stanza lacks that extension, the null-safe let skips it.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza

internal object ChatStateListener : StanzaListener {

    override fun processStanza(stanza: Stanza) {
        val subtypeExt = stanza.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace)
        subtypeExt?.let {
            if (it.subtype == "chat.state") {
            }
        }
    }
}
