/*
 * Writes an x element in the vcard-temp:x:update namespace with a photo child built from hash.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.XmlStringBuilder

class PhotoUpdateExtension(var hash: String = "") : ExtensionElement{

    override fun getElementName(): String {
        return "x"
    }

    override fun getNamespace(): String {
        return "vcard-temp:x:update"
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        return XmlStringBuilder(this).apply {
            // rightAngleBracket ends the opening tag so the photo child nests inside it, and
            // closeElement then writes the matching </x>.
            rightAngleBracket()
            optElement("photo", hash)
            closeElement(this@PhotoUpdateExtension)
        }
    }
}
