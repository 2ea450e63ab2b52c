package com.rallavik.messenger.cache.settings

import com.rallavik.messenger.cache.ConfigCache

/**
 * One setting of the encrypted config database: a value stored under a uuid.
 */
class Config(val uuid: String, var createdAt: Long) {

    var value: String? = null

    companion object {
        /** Row holding the password of the documents database (default "mySecretDB"). */
        const val DOCUMENTS_KEY_UUID = "91356ba8-f6aa-4e85-816f-e502e43f60e7"

        /** The documents database password, "" when the row is missing. */
        val value: String
            get() = ConfigCache.instance.getSession(DOCUMENTS_KEY_UUID)?.value ?: ""
    }
}
