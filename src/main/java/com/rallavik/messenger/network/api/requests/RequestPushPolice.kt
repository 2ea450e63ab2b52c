/*
 * Request body carrying a single JID under the key jid.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestPushPolice(
    @SerializedName("jid") var jid: String)
