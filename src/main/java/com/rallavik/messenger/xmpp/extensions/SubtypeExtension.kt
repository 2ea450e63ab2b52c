/*
 * Builds <subtype xmlns="urn:xmpp:bsd-subtype" subtype="…"></subtype>, carrying the subtype string
 * as an attribute. The companion object holds the namespace, element and attribute names, plus a
 * create factory.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class SubtypeExtension(val subtype: String) : ExtensionElement{

    companion object {
        val namespace : String = "urn:xmpp:bsd-subtype"
        val elementName : String = "subtype"
        val attributeName : String = "subtype"

        /**
         * create does nothing beyond calling the constructor.
         */
        fun create(subtype: String): SubtypeExtension {
            return SubtypeExtension(subtype)
        }
    }

    override fun getElementName(): String {
        return Companion.elementName
    }

    override fun getNamespace(): String {
        return Companion.namespace
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        // The attribute name is written literally here, so subtype "x" gives <subtype
        // xmlns="urn:xmpp:bsd-subtype" subtype="x"></subtype>.
        return String.format("<%s xmlns=\"%s\" subtype=\"%s\"></%s>", elementName, namespace, subtype, elementName)
    }
}
