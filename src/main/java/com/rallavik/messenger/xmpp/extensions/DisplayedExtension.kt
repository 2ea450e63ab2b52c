/*
 * Builds the displayed chat marker in the urn:xmpp:chat-markers:0 namespace, naming in its id
 * attribute the id given at construction. The name and namespace sit in the companion so other
 * code can match them without an instance.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class DisplayedExtension(
    val id: String
) : ExtensionElement {
    companion object {

        val defaultElementName = "displayed"

        val defaultNamespace = "urn:xmpp:chat-markers:0"
    }

    override fun getElementName() = defaultElementName

    override fun getNamespace() = defaultNamespace

    override fun toXML(enclosingNamespace: String?): CharSequence =
        String.format(
            "<%s xmlns=\"%s\" id=\"%s\"></%s>",
            defaultElementName,
            defaultNamespace,
            escapeAttr(id),
            defaultElementName
        )

    /**
     * "&" is replaced first so that the ampersands in the entities added afterwards are not
     * escaped again. For example, a"b becomes a&quot;b, not a&amp;quot;b.
     */
    private fun escapeAttr(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

}
