/*
 * Holds one JID entry read from JSON, used by LoginResponse.jids and QrCodeConsumeResponse.
 * @Expose marks each field for a Gson that skips unannotated fields.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Jid {
    @SerializedName("jid")
    @Expose
    var jid: String? = null

    @SerializedName("jidOrigin")
    @Expose
    var jidOrigin: String? = null

    /**
     * Null when the key is absent, not false.
     */
    @SerializedName("loggedOnDevice")
    @Expose
    var loggedOnDevice: Boolean? = null

    @SerializedName("organizationId")
    @Expose
    var organizationId: Int? = null

    @SerializedName("rallavikModulesId")
    @Expose
    var rallavikModulesId: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: Int? = null
}
