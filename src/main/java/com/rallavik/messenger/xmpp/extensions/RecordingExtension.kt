package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.XmlStringBuilder

class RecordingExtension(val state: ChatState2) : ExtensionElement{

    override fun getElementName(): String {
        return state.name
    }

    override fun getNamespace(): String {
        return "http://jabber.org/protocol/recording"
    }

    override fun toXML(enclosingNamespace: String?): CharSequence {
        return XmlStringBuilder(this).apply {
            // Only a self-closing tag with its xmlns is written, with no attributes or children.
            closeEmptyElement()
        }
    }
}
