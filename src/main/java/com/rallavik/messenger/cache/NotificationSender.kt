package com.rallavik.messenger.cache

/** The key pairs of the group rooms, by room id. */
interface NotificationSender {
    /** Keeps the public key of the room. */
    fun sendNotice(id: String, publicKey: String)
    /** Keeps both keys of the room. */
    fun sendNoticeWithBody(id: String, publicKey: String, privateKey: String)
    /** Loads the public key of the room. */
    fun requestNotice(id: String, function: (key: String) -> Unit)
    /** Loads the private key of the room. */
    fun cancelNotice(id: String, function: (key: String) -> Unit)
}
