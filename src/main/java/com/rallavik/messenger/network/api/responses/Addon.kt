/*
 * Describes one add-on on a license. Every field is nullable and starts null, so Gson leaves any
 * key the JSON lacks as null.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Addon {
    @SerializedName("addonDurationId")
    @Expose
    var addonDurationId: Int? = null

    @SerializedName("addonId")
    @Expose
    var addonId: Int? = null

    /**
     * Nested object parsed into AddonLevel, whose only field is externalId.
     */
    @SerializedName("addonLevel")
    @Expose
    var addonLevel: AddonLevel? = null

    @SerializedName("addonLevelId")
    @Expose
    var addonLevelId: Int? = null

    @SerializedName("enabled")
    @Expose
    var enabled: Boolean? = null

    /**
     * Kept as a raw Long exactly as sent, with no unit conversion applied here.
     */
    @SerializedName("expirationDate")
    @Expose
    var expirationDate: Long? = null

    @SerializedName("expired")
    @Expose
    var expired: Boolean? = null

    @SerializedName("licenseId")
    @Expose
    var licenseId: Int? = null

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null
}
