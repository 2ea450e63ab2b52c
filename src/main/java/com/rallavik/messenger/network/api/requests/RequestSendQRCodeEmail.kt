/*
 * Request body carrying a JID and a verification email.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestSendQRCodeEmail(
    @SerializedName("config") var token: Int,
    @SerializedName("jid") var jid: String,
    @SerializedName("verificationEmail") var verificationEmail: String
)
