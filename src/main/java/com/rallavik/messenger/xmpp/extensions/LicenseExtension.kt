/*
 * Extension element that renders an empty license element whose level attribute is the integer
 * level in decimal. For example, level 2 gives level="2".
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class LicenseExtension(
    val level: Int
) : ExtensionElement {
    companion object {}
    override fun getElementName(): String = "license"
    override fun getNamespace(): String = "rallavik:xmpp:chat-license"
    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\" level=\"%s\"></%s>",
            getElementName(), getNamespace(), level, getElementName()
        )
}
