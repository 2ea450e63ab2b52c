/*
 * Turns the parsed element's "level" attribute into a LicenseExtension and ignores any nested
 * content.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider

class LicenseExtensionProvider : EmbeddedExtensionProvider<LicenseExtension>() {

    override fun createReturnExtension(currentElement: String, currentNamespace: String, attributeMap: MutableMap<String, String>, content: MutableList<out ExtensionElement>): LicenseExtension {
        // An absent attribute yields 1, and a non-numeric value makes toInt throw
        // NumberFormatException.
        return LicenseExtension(attributeMap["level"]?.toInt() ?: 1)
    }
}
