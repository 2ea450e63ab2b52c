/*
 * Push request body in which sender, recipient and origin are required, while the two extra
 * payload objects are optional and default to null.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RequestPushNotificationEncrypted(
    @Expose @SerializedName("from") var from: String,
    @Expose @SerializedName("to") var to: String,
    @Expose @SerializedName("origin") var origin: String,
    @Expose @SerializedName("extraParamsDTO") var extraParamsDTO: ExtraParamsDTO? = null,
    @Expose @SerializedName("extraData") var extraData: ExtraData? = null
)
