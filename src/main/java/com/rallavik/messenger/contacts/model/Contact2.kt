/*
 * Serializable contact model whose identity is its jid alone, so equality and hashing ignore every
 * other field. Instances come from a roster entry or from a user API response through the
 * companion factories. The display getters choose between two field sets, switched by
 * nicknameEnabled. Avatar bytes are stored raw, and a SHA-1 hex hash is computed from them on each
 * read.
 */
package com.rallavik.messenger.contacts.model

import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.util.encoding.toHex
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.Serializable
import java.security.MessageDigest
import org.jivesoftware.smack.roster.RosterEntry

open class Contact2 : Serializable {
    /**
     * A subclass instance with the same jid counts as equal, because only the type check and jid
     * are used.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Contact2) {
            return false
        }

        return jid == other.jid
    }

    /**
     * Derived from jid alone to match equals, so changing other fields never moves a contact
     * inside a hash set or map.
     */
    override fun hashCode(): Int {
        var result = jid.hashCode()
        return result
    }

    /** jid of user */
    val jid: JidRallavik

    var login = ""

    var username = ""

    /** rallavik user id */
    var userId = 0

    /** contact first name, e.g. John */
    var firstName = ""

    /** contact last name, e.g Doe */
    var lastName = ""

    var title = ""

    var description = ""

    var blocked: Boolean = false

    var emailAddress = ""

    /** when set, nickname, organization and office phone are shown instead of name, mobile phone and e-mail */
    var nicknameEnabled = false

    var nickname = ""

    var mobilePhone = ""

    var organization = ""

    var officePhone = ""

    var version: Int = 0

    var status = ""

    var avatar: ByteArray? = null

    var dirty: Boolean = false

    var thumbnail: ByteArray? = null

    /** Presence level of the contact (Priority.low online, medium, high away; 0 offline). */
    var rating: Int = 0

    /**
     * An alias for rating, so reading or writing either property touches the same stored value.
     */
    var priority: Int
        get() = rating
        set(value) { rating = value }

    val isBlocked: Boolean
        get() = blocked

    val isNicknameEnabled: Boolean
        get() = nicknameEnabled

    /**
     * Without a nickname, an empty lastName leaves a trailing space: firstName "John" and lastName
     * "" give "John ".
     */
    val displayName: String
        get() = if (nicknameEnabled) nickname else "$firstName $lastName"

    val phone: String
        get() = if (nicknameEnabled)  organization else mobilePhone

    val email: String
        get() = if (nicknameEnabled)  officePhone else emailAddress

    /**
     * Lowercase hex of the avatar's SHA-1 digest, 40 characters long, recomputed on every read; a
     * null avatar gives "".
     */
    val avatarHash: String
        get() = avatar?.let { MessageDigest.getInstance("SHA-1").digest(it).toHex().lowercase() } ?: ""


    constructor(jid: JidRallavik) {
        this.jid = jid
    }

    companion object COMPANION {

        /**
         * Throws IllegalArgumentException, with no message, unless the roster jid is an entity
         * bare jid. Only firstName is filled from the entry name, so displayName ends with a
         * space.
         */
        fun fromRosterEntry(entry: RosterEntry): Contact2 {
            if (!entry.jid.isEntityBareJid()) {
                throw IllegalArgumentException()
            }

            val bareJid = entry.jid.asEntityBareJidIfPossible().asEntityBareJidString()
            val contact = Contact2(JidRallavik(bareJid))
            contact.firstName = entry.name ?: ""

            return contact
        }

        /**
         * Delegates unchanged to fromUserApiResponse.
         */
        fun fromUserResponse(body: UserApiResponse) = fromUserApiResponse(body)

        fun fromUserApiResponse(body: UserApiResponse): Contact2 {
            // Takes the first jid whose rallavikModulesId is 1; a null jids list or null jid throws
            // IllegalArgumentException.
            val jabberJid = body.jids?.firstOrNull { it.rallavikModulesId == 1}?.jid ?: throw IllegalArgumentException()
            val contact = Contact2(JidRallavik(jabberJid))
            // The remaining fields are copied only when non-null, so absent values keep their
            // empty-string defaults.
            contact.userId = body.userId

            body.email?.let {contact.emailAddress = it }
            body.firstName?.let { contact.firstName = it }
            body.lastName?.let { contact.lastName = it }
            body.login?.let { contact.login = it }
            body.mobilePhone?.let { contact.mobilePhone = it}

            return contact
        }
    }

    /**
     * Read-only levels low 1, medium 2 and high 3 for rating; the private backing vars are never
     * reassigned here.
     */
    object Priority {
        private var lowValue = 1
        private var mediumValue = 2
        private var highValue = 3

        val high: Int
            get() = highValue

        val medium: Int
            get() = mediumValue

        val low: Int
            get() = lowValue
    }


}
