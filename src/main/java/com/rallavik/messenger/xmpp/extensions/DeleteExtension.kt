/*
 * Extension element that renders an empty delete element with an id attribute. Its element name
 * and namespace live in the companion, so other code can match them without an instance, and toXML
 * uses them directly.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.StringUtils

class DeleteExtension(
    val id: String
) : ExtensionElement {
    companion object {

        val defaultElementName = "delete"

        val defaultNamespace = "com.bsd.rallavik.delete"
    }

    override fun getElementName() = defaultElementName

    override fun getNamespace() = defaultNamespace

    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\" id=\"%s\"></%s>",
            defaultElementName,
            defaultNamespace,
            StringUtils.escapeForXmlAttribute(id),
            defaultElementName
        )
}
