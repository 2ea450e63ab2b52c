/*
 * The body for RestApi.setPassword: userId goes out as a JSON number, and the old and new
 * passwords as strings.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestPasswordChange(
    @field:SerializedName("userId")
    var userId: Int,
    @field:SerializedName("oldPassword")
    var oldPassword: String,
    @field:SerializedName("newPassword")
    var newPassword: String
)
