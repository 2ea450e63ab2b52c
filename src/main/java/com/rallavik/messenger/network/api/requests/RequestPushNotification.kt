/*
 * Builds the chat push request for one message: the factory hands the recipient, dialog id and
 * message id to the private constructor, and init fills in the sender from the session and copies
 * the ids into two nested payload objects.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.SerializedName
import com.rallavik.messenger.events.SessionManager

class RequestPushNotification private constructor(
    to: String,
    dialogId: String,
    messageId: String
) {
    @SerializedName("to")
    private val to: String

    private val dialogId: String
    private val messageId: String

    /**
     * Stays 0, because nothing in this class assigns it after construction.
     */
    @SerializedName("pushType")
    private var pushType = 0

    @SerializedName("from")
    private val from: String

    @SerializedName("origin")
    private val origin: String

    @SerializedName("body")
    private val body: String

    @SerializedName("extraData")
    private var extraData: ExtraData? = null

    @SerializedName("extraParamsDTO")
    private val extraParamsPushModel: ExtraParamsPushModel
    fun getDialogId(): String {
        return dialogId
    }

    fun getMessageId(): String {
        return messageId
    }

    companion object {
        /**
         * This is the only way to build an instance, since the constructor is private.
         */
        fun createPushNotification(
            to: String,
            dialogId: String,
            messageId: String
        ): RequestPushNotification {
            return RequestPushNotification(to, dialogId, messageId)
        }
    }

    init {
        this.to = to
        from = SessionManager.getInstance().account?.jid?.getBareJidString() ?: ""
        origin = "chat"
        body = ""
        this.dialogId = dialogId
        this.messageId = messageId
        extraData = ExtraData(this.dialogId)
        extraParamsPushModel = ExtraParamsPushModel(this.dialogId, this.messageId)
    }

    private class ExtraData(@SerializedName("dialog_id") private val roomJid: String)
    private class ExtraParamsPushModel(
        @SerializedName("dialog_id") val dialogId: String,
        @SerializedName("messageId") val messageId: String
    ) {
        @SerializedName("jidOrigen")
        private val jidOrigen: String? = ""

        @SerializedName("apn_todo")
        private val apn_todo: String? = "1"
    }

}
