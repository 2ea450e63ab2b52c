/*
 * Holds a contact's name and phone number, which Gson writes under the keys "name" and "phone".
 */
package com.rallavik.messenger.chat.model

import com.google.gson.annotations.SerializedName

data class Contact(
    @SerializedName("name") val name: String,
    @SerializedName("phone") val phone: String
) {

    companion object {
        val u: String = "*3U*7z^WaS3ZrYUoWB3zDKAm3bSfp^"
    }
}
