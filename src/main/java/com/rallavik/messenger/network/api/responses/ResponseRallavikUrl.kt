/*
 * Holds a JSON reply that carries a module id, a status string and a redirect URL, each read by
 * Gson under its own key.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName as c

class ResponseRallavikUrl(
    @c("rallavikModuleId")
    var rallavikModuleId: Int,

    @c("status")
    var status: String,

    @c("redirectUrl")
    var redirectUrl: String
)
