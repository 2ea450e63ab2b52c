/*
 * Request body carrying an enabled flag together with a JID and a room name, each under a matching
 * key.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

data class RequestUserMucStatus (
    @SerializedName("enabled") var enabled: Boolean,
    @SerializedName("jid") var jid: String,
    @SerializedName("roomName") var roomName: String
)
