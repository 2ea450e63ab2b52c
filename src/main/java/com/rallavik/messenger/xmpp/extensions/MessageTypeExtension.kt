/*
 * Extension element whose text content is messageType inside message_type. The name and namespace
 * sit in the companion for use without an instance. The mutable messageType defaults to empty,
 * which renders an element with no text.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class MessageTypeExtension(
    var messageType: String = ""
) : ExtensionElement {

    companion object {

        val defaultElementName = "message_type"

        val defaultNamespace = "rallavik:xmpp:chat-message-type"
    }

    override fun getElementName() = defaultElementName

    override fun getNamespace() = defaultNamespace

    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\">%s</%s>",
            defaultElementName,
            defaultNamespace,
            messageType,
            defaultElementName
        )
}
