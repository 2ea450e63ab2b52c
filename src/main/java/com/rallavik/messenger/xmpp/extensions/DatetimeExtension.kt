/*
 * Extension element that puts time as the text of a datetime element. String.format renders a null
 * argument as "null", so the default null time produces that text.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class DatetimeExtension(
    var time: String? = null
) : ExtensionElement {

    companion object {}

    override fun getElementName(): String = "datetime"

    override fun getNamespace(): String = "com.bsd.rallavik.datetime"

    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\">%s</%s>",
            getElementName(), getNamespace(), time, getElementName()
        )
}
