package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

/**
 * The module id goes under the singular key rallavikModuleId, unlike the session status and user key
 * requests.
 */
class RequestRallavikUrl(
    @SerializedName("accessType") var accessType: String,
    @SerializedName("email") var email: String,
    @SerializedName("rallavikModuleId") var rallavikModuleId: Int
)
