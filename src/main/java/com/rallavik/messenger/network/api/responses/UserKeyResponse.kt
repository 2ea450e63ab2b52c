/*
 * Holds a user's key data from JSON: the user id, the UUID, a jid list and a public key, with
 * empty-string or null defaults.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName as c

data
class UserKeyResponse (

    @c("userId")
    val userId: String = "",

    @c("userJids")
    var jids:List<Jids>? = null,

    @c("userUuid")
    val userUuid: String = "",

    @c("publicKey")
    val publicKey: String = ""

)
