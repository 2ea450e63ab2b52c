/*
 * Smack extension element that renders an empty contact element in its own namespace, with the
 * integer config as an attribute. For example, config 3 gives config="3".
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class ContactExtension(val config: Int) :
    ExtensionElement {
    companion object {}
    override fun getElementName(): String = "contact"
    override fun getNamespace(): String = "rallavik:xmpp:roster:contact-update"
    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\" config=\"%s\"></%s>",
            getElementName(), getNamespace(), config, getElementName()
        )
}
