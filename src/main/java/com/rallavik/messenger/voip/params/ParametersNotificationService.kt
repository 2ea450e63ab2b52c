/*
 * Gson-mapped payload that carries a remote JID, which is empty when none is given.
 */
package com.rallavik.messenger.voip.params

import com.google.gson.annotations.SerializedName

data class ParametersNotificationService(
    @SerializedName("remoteJid")
    val remoteJid: String = ""
)
