/*
 * Gson shape of a file attachment's extras. text defaults to an empty string.
 */
package com.rallavik.messenger.chat.model

import com.google.gson.annotations.SerializedName

data class FileExtraParams(@SerializedName("text") val text: String="")
