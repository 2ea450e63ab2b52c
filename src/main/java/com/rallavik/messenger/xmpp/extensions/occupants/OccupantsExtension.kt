/*
 * Wraps a list of occupant elements in an occupants element in the jabber:client namespace,
 * writing each child's XML in list order between the opening and closing tags.
 */
package com.rallavik.messenger.xmpp.extensions.occupants

import org.jivesoftware.smack.packet.ExtensionElement

class OccupantsExtension(val occupants: List<OccupantExtension>) : ExtensionElement {

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        var xmlContent = ""

        for (i in 0 until occupants.size) {
            xmlContent += occupants[i].toXML(null)
        }

        // An empty list yields an occupants element with no content.
        return String.format("<%s xmlns=\"%s\">%s</%s>", ELEMENT_NAME, NAMESPACE, xmlContent, ELEMENT_NAME)
    }

    companion object {
        val NAMESPACE = "jabber:client"

        val ELEMENT_NAME = "occupants"
    }

}
