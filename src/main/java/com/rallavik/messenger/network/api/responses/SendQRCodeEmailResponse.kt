/*
 * Holds a JSON reply whose only field is the qrToken string.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.SerializedName as c

class SendQRCodeEmailResponse(
    @c("qrToken")
    var qrToken: String
)
