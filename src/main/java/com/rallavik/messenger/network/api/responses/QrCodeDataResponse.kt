/*
 * Holds the qrToken string from the response, which is null when the key is absent.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName

class QrCodeDataResponse {
    @SerializedName("qrToken")
    var qrToken: String? = null
}
