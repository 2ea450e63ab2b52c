/*
 * Builds a multi-user-chat invitation sent to one JID: the constructor packs one invite per
 * participant into a single user extension, and build() adds a fresh stanza id, the sender's nick
 * and that extension.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.xmpp.xep0045.MUCUserCustom
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jivesoftware.smackx.nick.packet.Nick
import org.jxmpp.jid.Jid

class InviteMessage(private val nick: String, private val to: Jid, invitees: ArrayList<Participant>) {
    private val extensions: MutableCollection<ExtensionElement> = mutableListOf()

    init {
        val invites = MUCUserCustom()

        for (participant in invitees) {
            invites.addInvite(MUCUser.Invite("", participant.jid.entityBareJid))
        }
        extensions.add(invites)
    }

    fun build(): Message {
        val message = Message()
        // Each build() draws a new id, so two builds of one instance give stanzas with different
        // ids.
        message.setStanzaId(UniqueIdGenerator.generateId())
        message.setTo(to)
        message.addExtension(Nick(nick))
        message.addExtensions(extensions)
        return message
    }
}
