/*
 * Builds <reply xmlns="rallavik:xmpp:chat-reply" id="…"></reply>, carrying an id attribute.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.StringUtils

class ReplyExtension(val id: String) : ExtensionElement{

    override fun getElementName(): String {
        return "reply"
    }

    override fun getNamespace(): String {
        return "rallavik:xmpp:chat-reply"
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        // The id is attribute-escaped first, so an id of a"b is written as a&quot;b.
        return String.format("<%s xmlns=\"%s\" id=\"%s\"></%s>", elementName, namespace, StringUtils.escapeForXmlAttribute(id), elementName)
    }
}
