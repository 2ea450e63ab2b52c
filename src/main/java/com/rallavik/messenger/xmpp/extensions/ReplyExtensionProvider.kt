/*
 * Reads the id attribute of a parsed element into a ReplyExtension and ignores any nested content.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider

class ReplyExtensionProvider : EmbeddedExtensionProvider<ReplyExtension>() {

    override fun createReturnExtension(currentElement: String, currentNamespace: String, attributeMap: MutableMap<String, String>, content: MutableList<out ExtensionElement>): ReplyExtension {
        // A missing id attribute becomes an empty string, because ReplyExtension takes a non-null
        // id.
        return ReplyExtension(attributeMap["id"] ?: "")
    }
}
