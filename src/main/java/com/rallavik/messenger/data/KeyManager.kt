package com.rallavik.messenger.data

import com.rallavik.messenger.cache.MucKeyRepository

/**
 * Key access for message encryption. Keys are served by the REST key endpoints and kept by
 * MucKeyRepository (memory, then the local key table, then the server).
 */
object KeyManager {
    /**
     * The callback the senders implement. It is also a MucKeyRepository.KeyCallback, so it can be
     * handed to the repository directly.
     */
    interface KeyCallback : MucKeyRepository.KeyCallback {
        fun onKeysLoaded(id: String, publicKey: String, privateKey: String)
        fun onFailed()

        override fun onKeysReady(id: String, key: String, key_priv: String) = onKeysLoaded(id, key, key_priv)
        override fun onFailure() = onFailed()
    }
}
