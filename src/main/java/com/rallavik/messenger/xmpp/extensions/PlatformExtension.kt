/*
 * Writes a platform element in the rallavik:xmpp:chat-platform namespace whose body is the
 * platform string.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class PlatformExtension(var platform: String) : ExtensionElement{

    override fun getElementName(): String {
        return "platform"
    }

    override fun getNamespace(): String {
        return "rallavik:xmpp:chat-platform"
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        // For platform "android" this gives <platform
        // xmlns="rallavik:xmpp:chat-platform">android</platform>.
        return String.format("<%s xmlns=\"%s\">%s</%s>", elementName, namespace, platform, elementName)
    }
}
