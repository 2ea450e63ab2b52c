/*
 * Returns the conference name, group name, requesting JID and kicked JID for a room removal, all
 * as plain strings.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName

class ResponseDeleteRoom(
    @SerializedName("conferenceName")
    var conferenceName: String,
    @SerializedName("groupName")
    var groupName: String,
    @SerializedName("jidRequest")
    var jidRequest: String,
    @SerializedName("jidToKick")
    var jidToKick: String
)
