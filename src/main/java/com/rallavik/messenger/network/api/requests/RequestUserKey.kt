package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

/**
 * The property rallavikModuleId is written under the plural JSON key rallavikModulesId.
 */
class RequestUserKey(
    @SerializedName("jid") val jid: String,
    @SerializedName("rallavikModulesId") val rallavikModuleId: Int
)
