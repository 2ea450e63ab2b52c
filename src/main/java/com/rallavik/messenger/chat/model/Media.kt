/*
 * Gson-mapped media caption and watermark settings, defaulting to empty text, watermark 0 and
 * level 0.7.
 */
package com.rallavik.messenger.chat.model

import com.google.gson.annotations.SerializedName

data class Media constructor(
    @SerializedName("text")
    val text: String = "",
    @SerializedName("watermark")
    val watermark:Int = 0,
    @SerializedName("watermarkLevel")
    val watermarkLevel:Float = 0.7f
)
