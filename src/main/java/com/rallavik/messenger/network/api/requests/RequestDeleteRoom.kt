/*
 * The Gson body for RestApi.deleteRoom. The @field: target puts each SerializedName on the backing
 * field, which is where Gson reads it, and every wire name matches its property.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestDeleteRoom(
    @field:SerializedName("conferenceName")
    var conferenceName: String,
    @field:SerializedName("groupName")
    var groupName: String,
    @field:SerializedName("jidRequest")
    var jidRequest: String,
    @field:SerializedName("jidToKick")
    var jidToKick: String
)
