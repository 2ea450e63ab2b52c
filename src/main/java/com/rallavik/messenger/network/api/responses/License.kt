/*
 * Describes a license with its status, add-ons and add-on orders. Gson parses each nested type
 * from the matching key.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class License {
    @SerializedName("active")
    @Expose
    var active: Boolean? = null

    /**
     * Stays null, not empty, when the JSON has no addons key.
     */
    @SerializedName("addons")
    @Expose
    var addons: List<Addon>? = null

    @SerializedName("assigned")
    @Expose
    var assigned: Boolean? = null

    @SerializedName("licenseId")
    @Expose
    var licenseId: Int? = null

    @SerializedName("licensePoolId")
    @Expose
    var licensePoolId: Int? = null

    @SerializedName("licenseStatus")
    @Expose
    var licenseStatus: LicenseStatus? = null

    /**
     * Sent alongside the nested licenseStatus object. Gson fills each from its own key, and
     * nothing here keeps the two in step.
     */
    @SerializedName("licenseStatusId")
    @Expose
    var licenseStatusId: Int? = null

    @SerializedName("modifiedAt")
    @Expose
    var modifiedAt: Long? = null

    @SerializedName("orderAddons")
    @Expose
    var orderAddons: List<OrderAddon>? = null

    @SerializedName("organizationId")
    @Expose
    var organizationId: Int? = null

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null
}
