/*
 * Search request scoped by organization and module ids, using the singular key rallavikModuleId,
 * with the search text under wordToSearch.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName

class RequestSearchUser(
    @SerializedName("organizationId") val organizationId: Int,
    @SerializedName("rallavikModuleId") val rallavikModuleId: Int,
    @SerializedName("wordToSearch") val wordToSearch: String
)
