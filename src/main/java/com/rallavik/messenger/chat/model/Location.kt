/*
 * Gson-mapped place record with latitude and longitude kept as strings, plus name and address;
 * watermark defaults to 0 when omitted.
 */
package com.rallavik.messenger.chat.model

import com.google.gson.annotations.SerializedName

data class Location constructor(
    @SerializedName("latitude")
    val latitude: String,
    @SerializedName("longitude")
    val longitude: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("watermark")
    val watermark:Int = 0
)
