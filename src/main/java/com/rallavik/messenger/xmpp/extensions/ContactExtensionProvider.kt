/*
 * Turns the parsed element's "config" attribute into a ContactExtension and ignores any nested
 * content.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider

class ContactExtensionProvider : EmbeddedExtensionProvider<ContactExtension>() {

    override fun createReturnExtension(currentElement: String, currentNamespace: String, attributeMap: MutableMap<String, String>, content: MutableList<out ExtensionElement>): ContactExtension {
        // An absent attribute yields 7, and a non-numeric value makes toInt throw
        // NumberFormatException.
        return ContactExtension(attributeMap["config"]?.toInt() ?: 7)
    }
}
