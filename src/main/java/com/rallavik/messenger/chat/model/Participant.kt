/*
 * Member of a dialog identified by jid, with a nick, an optional full name and a numeric role. The
 * companion factories leave fullName empty unless it is passed, fix the role for owners and
 * OLD_ADMIN entries, and default other participants to MEMBER. Equality and hashing use only jid,
 * so two participants with the same jid but different dialogs, nicks or roles compare equal and
 * collapse into one entry in sets and map keys.
 */
package com.rallavik.messenger.chat.model

import com.rallavik.messenger.xmpp.JidRallavik as XmppJid

class Participant(
    val dialogId: String,
    val jid: XmppJid,
    val nick: String,
    val fullName: String,
    var role: Int
) {
    companion object {
        val participantKey = "1vj7vQ8sg7@Mn0b%DW@1P*7nI%kiKs"

        fun createOwner(id: String, jid: XmppJid, nick: String): Participant {
            return Participant(
                dialogId = id,
                jid = jid,
                nick = nick,
                fullName = "",
                role = Role.OWNER
            )
        }

        fun createAdmin(id: String, jid: XmppJid, nick: String): Participant {
            return Participant(
                dialogId = id,
                jid = jid,
                nick = nick,
                fullName = "",
                role = Role.OLD_ADMIN
            )
        }

        fun createParticipant(
            id: String,
            jid: XmppJid,
            nick: String,
            role: Int = Role.MEMBER
        ): Participant {
            return Participant(
                dialogId = id,
                jid = jid,
                nick = nick,
                fullName = "",
                role = role
            )
        }

        /**
         * A String fourth argument selects this overload and sets fullName, while an Int fourth
         * argument selects the overload above as role.
         */
        fun createParticipant(
            id: String,
            jid: XmppJid,
            nick: String,
            fullName: String,
            role: Int = Role.MEMBER
        ): Participant {
            return Participant(
                dialogId = id,
                jid = jid,
                nick = nick,
                fullName = fullName,
                role = role
            )
        }
    }

    object Role {
        const val OWNER = 1
        const val OLD_ADMIN = 2
        const val MEMBER = 3
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is Participant) {
            if (other.jid == this.jid) {
                return true
            }
        }
        return false
    }

    /**
     * The hash depends only on jid, matching equals.
     */
    override fun hashCode(): Int {
        return jid.hashCode()
    }

    /**
     * isNotBlank already rules out empty text; a full name of only spaces such as " " falls back
     * to nick.
     */
    fun getDisplayName() = if (fullName.isNotBlank() && fullName.isNotEmpty()) fullName else nick

}
