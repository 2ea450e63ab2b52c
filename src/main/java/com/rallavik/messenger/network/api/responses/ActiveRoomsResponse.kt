/*
 * Holds one active room as Gson maps it from JSON, with each key matched by its SerializedName.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName

data class ActiveRoomsResponse(
    @SerializedName("roomId")
    var roomId: Int,
    @SerializedName("roomName")
    var roomName: String,
    @SerializedName("roomNaturalName")
    var roomNaturalName: String,
    @SerializedName("creationDate")
    var creationDate: Long
)
