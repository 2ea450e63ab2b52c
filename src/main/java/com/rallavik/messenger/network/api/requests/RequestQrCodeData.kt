/*
 * Request body with an integer config, a verification email and a JID, each under its own key.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestQrCodeData(
    @SerializedName("config") val config: Int,
    @SerializedName("verificationEmail") val verificationEmail: String,
    @SerializedName("jid") val jid: String)
