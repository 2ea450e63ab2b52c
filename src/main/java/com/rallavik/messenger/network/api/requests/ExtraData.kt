/*
 * A Gson holder that nests EncryptedData under "encryptedData" next to a room JID string. Both
 * fields are nullable and start as null.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ExtraData {
    @SerializedName("encryptedData")
    @Expose
    var encryptedData: EncryptedData? = null

    @SerializedName("roomJid")
    @Expose
    var roomJid: String? = null
}
