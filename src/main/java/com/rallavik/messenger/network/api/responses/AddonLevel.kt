/*
 * Wraps the single externalId value that an Addon's addonLevel object carries.
 */
package com.rallavik.messenger.network.api.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddonLevel {
    @SerializedName("externalId")
    @Expose
    var externalId: Int? = null
}
