package com.rallavik.messenger.account

import com.rallavik.messenger.util.encoding.toHex
import com.rallavik.messenger.xmpp.JidRallavik
import java.security.MessageDigest

class AccountInfo(val jid: JidRallavik, val login: String, val userToken: String) {
    var status = 0

    var refreshToken = ""

    /** The user token under the name RallavikProvider reads. */
    val token: String
        get() = userToken
    var phone: String? = null
    var displayName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    // The stored name of the nickname, which the session keeps in sessionId
    var nickname: String?
        get() = sessionId
        set(value) { sessionId = value ?: "" }
    var sessionId = ""
    var birthdate: String? = null

    var avatar: ByteArray? = null
    var timestamp: Long = 0

    /**
     * Always includes the separating space, so with neither name set the result is " " rather than
     * an empty string.
     */
    val fullName: String
        get() = (firstName ?: "") + " " + (lastName ?: "")

    // Lower-case hex SHA-1 of the avatar bytes, or "" when there is no avatar
    val avatarHash: String
        get() = if (avatar != null) {
            val messageDigest = MessageDigest.getInstance("SHA-1")
            // A mutable property cannot be smart-cast, so avatar is read again here; the empty
            // fallback applies only if it became null after the check.
            val data: ByteArray = avatar ?: ByteArray(0)
            val digestData = messageDigest.digest(data)
            digestData.toHex().lowercase()
        } else {
            ""
        }
}
