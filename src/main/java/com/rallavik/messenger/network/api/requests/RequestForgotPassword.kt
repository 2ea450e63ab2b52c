/*
 * The body for both forgotPassword and resetPassword, and it carries only an email.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

data class RequestForgotPassword(
    @field:SerializedName("email")
    var email: String
)
