package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the wire names: addonTypeId goes out as rallavikModulesId, and mail as
 * email.
 */
data class RequestLoginRequest(
    @SerializedName("rallavikModulesId")
    val addonTypeId: Int,

    @SerializedName("password")
    val password: String,

    @SerializedName("email")
    val mail: String,

    @SerializedName("mobileId")
    val mobileId: String

)
