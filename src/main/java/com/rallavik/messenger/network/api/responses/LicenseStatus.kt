/*
 * Names one license status.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LicenseStatus {
    @SerializedName("description")
    @Expose
    var description: String? = null

    /**
     * Gson reads the JSON key licenseStatusId into this differently spelled property, so the
     * annotation's key decides the mapping, not the property name.
     */
    @SerializedName("licenseStatusId")
    @Expose
    var licensesStatusId: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null
}
