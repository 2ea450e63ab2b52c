/*
 * A Gson holder for one encrypted push payload string, written under the JSON key "q".
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EncryptedData {
    @SerializedName("q")
    @Expose
    var pushNotificationEncryptedData: String? = null
}
