/*
 * Request body pairing a verification email with a token under matching keys.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestQrCodeConsume(
    @SerializedName("verificationEmail") var verificationEmail: String,
    @SerializedName("token") var token: String
)
