/*
 * Wraps the license object at the top of a response. license is null when that key is absent.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LicenseResponse : Serializable {
    @SerializedName("license")
    @Expose
    var license: License? = null
}
