/*
 * Describes one add-on order attached to a License through its orderAddons list. Each field stays
 * null when its key is missing.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OrderAddon {
    @SerializedName("addonId")
    @Expose
    var addonId: Int? = null

    @SerializedName("currentAttemptCount")
    @Expose
    var currentAttemptCount: Int? = null

    @SerializedName("orderId")
    @Expose
    var orderId: Int? = null

    @SerializedName("paymentMessage")
    @Expose
    var paymentMessage: String? = null
}
