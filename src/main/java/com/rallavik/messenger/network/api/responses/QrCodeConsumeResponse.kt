/*
 * Pairs a Jid with a config number. A missing config key reads as 0.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName

data class QrCodeConsumeResponse(
    @SerializedName("jid")
    var jid: Jid,
    @SerializedName("config")
    var config: Int = 0)
