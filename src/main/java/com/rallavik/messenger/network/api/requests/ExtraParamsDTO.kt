/*
 * A Gson holder for a message id and a dialog id. Note that the dialog id goes out under the
 * snake_case key "dialog_id".
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ExtraParamsDTO {
    @SerializedName("messageId")
    @Expose
    var messageId: String? = null

    @SerializedName("dialog_id")
    @Expose
    var dialogId: String? = null
}
