/*
 * Extension element that writes date as the text content of a date_sent element in its namespace.
 * With the default empty date, it renders an element with no text.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class DateSentExtension(
    var date: String = ""
) : ExtensionElement {
    companion object {}
    override fun getElementName(): String = "date_sent"

    override fun getNamespace(): String = "rallavik:xmpp:chat-date-sent"

    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\">%s</%s>",
            getElementName(), getNamespace(), date, getElementName()
        )
}
