package com.rallavik.messenger.cache.settings

import com.rallavik.messenger.cache.ConfigCache

/**
 * One setting of the encrypted config database: a value stored under a uuid.
 */
class Config(val uuid: String, var createdAt: Long) {

    var value: String? = null

    var updatedAt: Long = 0

    companion object {
        /** Row holding the password of the documents database (default "mySecretDB"). */
        const val DOCUMENTS_KEY_UUID = "91356ba8-f6aa-4e85-816f-e502e43f60e7"

        /** The documents database password, "" when the row is missing. */
        val value: String
            get() = ConfigCache.instance.getSession(DOCUMENTS_KEY_UUID)?.value ?: ""

        /** Row of the login block flag ("false" by default; nothing in the app sets it). */
        const val LOGIN_BLOCKED_UUID = "f46107d8-ccb4-4e6f-bb25-8c1e54a04176"

        /** XMPP login is allowed unless the login block flag reads "true". */
        @JvmStatic
        fun isLoginAllowed(): Boolean = ConfigCache.instance.getSession(LOGIN_BLOCKED_UUID)?.value != "true"
    }
}
