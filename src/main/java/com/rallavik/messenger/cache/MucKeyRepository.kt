/*
 * Supplies public/private key pairs for a group chat id, and single public keys for an id, through
 * one shared instance. Each lookup checks two in-memory maps, then localDataSource, then
 * ApiManager, and answers through KeyCallback. Keys from the server are passed to localDataSource,
 * and fetchMucKeys and createMucKeys2 also put them in the maps, so later calls for that id are
 * answered from memory.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.network.api.ApiManager

class MucKeyRepository(localDataSource: NotificationSender) {

    companion object {
        /**
         * Built once, when the companion is first used, with the data source from
         * ChatDatabase.getMucKeyDatabase.
         */
        private val instance = MucKeyRepository(ChatDatabase.getMucKeyDatabase())

        @JvmStatic
        fun getInstance(): MucKeyRepository {
            return instance
        }
    }

    val localDataSource = localDataSource
    // Prepare the data containers.
    private val publicKeys: HashMap<String, String> = LinkedHashMap()
    private val privateKeys: HashMap<String, String> = LinkedHashMap()

    interface KeyCallback{
        fun onKeysReady(id: String, key: String, key_priv: String)
        fun onFailure()
    }

    fun fetchMucKeys(mucId: String, callback: KeyCallback) {
        // Check if the chat keys are available.
        val publicKey = publicKeys.get(mucId)
        val privateKey = privateKeys.get(mucId)

        // A pair is served from memory only when both maps hold the id; if either half is missing,
        // the full lookup runs again.
        if (privateKey != null && publicKey != null) {
            callback.onKeysReady(mucId, publicKey, privateKey)
        } else {
            // Check the internal storage
            localDataSource.requestNotice(mucId) { pubKey ->
                if (pubKey != "") {
                    // The private key is read only after a non-empty public key is found, and both
                    // are cached before the callback runs.
                    localDataSource.cancelNotice(mucId) { privKey ->
                        publicKeys.put(mucId, pubKey)
                        privateKeys.put(mucId, privKey)

                        callback.onKeysReady(mucId, pubKey, privKey)
                    }
                } else {
                    ApiManager.getInstance().getMucKeys(mucId, object : KeyCallback {
                        override fun onKeysReady(id: String, publicKey: String, privateKey: String) {
                            // The server pair is stored locally before caching, so a later miss in
                            // memory can be answered without the server.
                            localDataSource.sendNoticeWithBody(id, publicKey, privateKey)

                            publicKeys.put(mucId, publicKey)
                            privateKeys.put(mucId, privateKey)

                            callback.onKeysReady(id, publicKey, privateKey)
                        }

                        override fun onFailure() {
                            callback.onFailure()
                        }
                    })
                }
            }
        }
    }

    fun fetchPublicKey(id: String, callback: KeyCallback) {
        // Check if the public key is available.
        val publicKey = publicKeys.get(id)

        if (publicKey != null) {
            // The private-key argument is always empty here, so callers must use only the public
            // key.
            callback.onKeysReady(id, publicKey, "")
        } else {
            // Check the internal storage
            localDataSource.requestNotice(id) { key ->
                if (key != "") {
                    callback.onKeysReady(id, key, "")
                } else {
                    ApiManager.getInstance().getJidKey(id, object : ApiManager.LoadedKeyCallback {
                        override fun onKeyLoadFailed() {
                            callback.onFailure()
                        }

                        override fun onKeyLoaded(key: String) {
                            localDataSource.sendNotice(id, key)

                            callback.onKeysReady(id, key, "")
                        }
                    })
                }
            }
        }
    }

    /**
     * Creates keys through ApiManager, then stores and caches them just as a server fetch in
     * fetchMucKeys does.
     */
    fun createMucKeys2(mucId: String, callback: KeyCallback) {
        ApiManager.getInstance().createMucKeys(mucId, object : KeyCallback {
            override fun onKeysReady(id: String, publicKey: String, privateKey: String) {
                localDataSource.sendNoticeWithBody(id, publicKey, privateKey)

                publicKeys.put(mucId, publicKey)
                privateKeys.put(mucId, privateKey)

                callback.onKeysReady(id, publicKey, privateKey)
            }

            override fun onFailure() {
                callback.onFailure()
            }
        })
    }
}
