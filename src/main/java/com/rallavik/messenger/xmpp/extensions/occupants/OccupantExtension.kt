package com.rallavik.messenger.xmpp.extensions.occupants

import org.jivesoftware.smack.packet.ExtensionElement

class OccupantExtension(val jid: String, val role: Int, val nick: String) : ExtensionElement {

    /**
     * Each of jid, role and nick must be present; a missing key fails the cast, and a role that is
     * not a decimal integer throws NumberFormatException.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(attributeMap: Map<*, *>) : this(
            attributeMap["jid"] as String,
            (attributeMap["role"] as String).toInt(),
            attributeMap["nick"] as String
    )

    override fun toXML(enclosingNamespace: String?): CharSequence {
        return String.format(
                "<%s jid=\"%s\" role=\"%d\" nick=\"%s\"></%s>",
                ELEMENT_NAME,
                escapeAttribute(jid),
                role,
                escapeAttribute(nick),
                ELEMENT_NAME
        )
    }

    // Escapes characters that would break out of a double-quoted XML attribute
    private fun escapeAttribute(value: String): String {
        // "&" is replaced first; otherwise the "&" in "&lt;" added later would be escaped again
        // into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    override fun getElementName(): String {
        return "occupant"
    }

    override fun getNamespace(): String {
        return ""
    }

    companion object {
        const val ELEMENT_NAME = "occupant"
    }
}
