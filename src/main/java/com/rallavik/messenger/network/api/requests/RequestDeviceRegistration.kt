package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

/**
 * deviceType and rallavikModulesId are always 1 and environment is always empty. Gson serializes
 * these private fields too.
 */
class RequestDeviceRegistration(
    @field:SerializedName("jid")
    private val jid: String,
    @field:SerializedName("notificationToken")
    private val notificationToken: String
) {
    @SerializedName("deviceType")
    private val deviceType = 1

    @SerializedName("environment")
    private val environment: String = ""

    @SerializedName("rallavikModulesId")
    private val rallavikModulesId = 1
}
