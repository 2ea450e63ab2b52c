/*
 * The body for RestApi.createRoomKeys, and it holds a single mucId string.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestMucId(
    @field:SerializedName("mucId")
    var mucId: String
)
