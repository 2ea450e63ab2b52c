/*
 * Holds a JSON reply that pairs a room id, read from the mucId key, with its public and private
 * key strings.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName as c

data class RoomKeyResponse(
    @c("mucId")
    var id:String,
    @c("publicKey")
    var publicKey:String,
    @c("privateKey")
    var privateKey:String
)
