/*
 * Gson model for WebRTC signalling fields: an ICE candidate with its media id and media line
 * index, or a session description with its type.
 */
package com.rallavik.messenger.voip.params

import com.google.gson.annotations.SerializedName

data class VoiceCallExtraParams(
    @SerializedName("id")
    val sdpMid: String = "",
    @SerializedName("index")
    val sdpMLineIndex: Int = 0,
    @SerializedName("type")
    val type: String = "",
    @SerializedName("candidate")
    val candidateSDP: String = "",
    @SerializedName("sdp")
    val sdpOffer: String = ""
)
