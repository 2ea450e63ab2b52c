/*
 * Carries the same JID fields as Jid plus jidId, but is Serializable. Its jidId and jid have
 * non-null initial values, which stay in place when those keys are missing.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Jids: Serializable {
    @SerializedName("jidId")
    var jidId: Int = 0

    @SerializedName("jid")
    var jid: String = ""

    @SerializedName("jidOrigin")
    var jidOrigin: String? = null

    @SerializedName("loggedOnDevice")
    var loggedOnDevice: Boolean? = null

    @SerializedName("organizationId")
    var organizationId: Int? = null

    @SerializedName("rallavikModulesId")
    var rallavikModulesId: Int? = null

    @SerializedName("userId")
    var userId: Int? = null
}
