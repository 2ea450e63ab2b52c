/*
 * Extension element that places data as the text of a photo element declared in the jabber:client
 * namespace. data is mutable and defaults to empty.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class PhotoExtension(
    var data: String = ""
) : ExtensionElement {
    companion object {}
    override fun getElementName(): String = "photo"
    override fun getNamespace(): String = "jabber:client"

    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format("<%s xmlns=\"%s\">%s</%s>", getElementName(), getNamespace(), data, getElementName())
}
