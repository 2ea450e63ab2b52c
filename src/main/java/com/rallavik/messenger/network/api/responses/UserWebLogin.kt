/*
 * Holds the token returned by a web login reply.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose as a
import com.google.gson.annotations.SerializedName as c

class UserWebLogin {
    @c("token")
    @a
    var token: String? = null
}
