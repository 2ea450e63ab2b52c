/*
 * Serializes a MUC user element whose invites come from its own list, in the order added, followed
 * by the inherited decline, item, password, status and destroy parts.
 */
package com.rallavik.messenger.xmpp.xep0045

import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smackx.muc.packet.MUCUser

/**
 * MUC user extension that serializes any number of invites.
 */
class MUCUserCustom : MUCUser() {

    /**
     * toXML writes only these invites, not the single inherited invite.
     */
    private val invites = ArrayList<MUCUser.Invite>()

    fun addInvite(invite: MUCUser.Invite) {
        invites.add(invite)
    }

    override fun toXML(enclosingNamespace: String?): XmlStringBuilder {
        val xml = XmlStringBuilder(this)

        xml.rightAngleBracket()

        for (i in 0 until invites.size) xml.optElement(invites[i])

        xml.optElement(decline)
        xml.optElement(item)
        xml.optElement("password", password)
        xml.append(status)
        xml.optElement(destroy)
        xml.closeElement(this)

        return xml
    }
}
