/*
 * Stateless chat marker element with no attributes or text. It renders a markable element in the
 * urn:xmpp:chat-markers:0 namespace, flagging a message as one that may receive markers.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class MarkableExtension : ExtensionElement {
    companion object {}
    override fun getElementName(): String = "markable"
    override fun getNamespace(): String = "urn:xmpp:chat-markers:0"
    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format("<%s xmlns=\"%s\" ></%s>", getElementName(), getNamespace(), getElementName())
}
