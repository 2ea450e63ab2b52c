package com.rallavik.messenger.voip.params

import f.e.c.x.c

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class VoiceCallExtraParams(
    @c("id")
    val sdpMid: String = "",
    @c("index")
    val sdpMLineIndex: Int = 0,
    @c("type")
    val type: String = "",
    @c("candidate")
    val candidateSDP: String = "",
    @c("sdp")
    val sdpOffer: String = ""
)
