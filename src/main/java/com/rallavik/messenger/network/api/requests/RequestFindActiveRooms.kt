/*
 * The Gson body for RestApi.findActiveRooms: jid and timeZone go out as JSON strings and startDate
 * as a JSON integer.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

data class RequestFindActiveRooms(
    @SerializedName("jid")
    var jid: String,
    @SerializedName("startDate")
    var startDate: Int,
    @SerializedName("timeZone")
    var timeZone: String
)
