package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

/**
 * The module id uses the plural key rallavikModulesId; loggedStatus is a plain boolean.
 */
class RequestSessionStatus(
    @SerializedName("email") val email: String,
    @SerializedName("loggedStatus") val loggedStatus: Boolean,
    @SerializedName("rallavikModulesId") val rallavikModulesId: Int)
