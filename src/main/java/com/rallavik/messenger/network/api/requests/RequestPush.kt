/*
 * Request body describing one sent message for a push, with every field nullable and marked
 * @Expose for Gson.
 */
package com.rallavik.messenger.network.api.requests

import com.google.gson.annotations.Expose

class RequestPush {
    @Expose
    var messageId: String? = null

    @Expose
    var recipientJid: String? = null

    @Expose
    var dialogId: String? = null

    /**
     * Boxed Boolean, so an unset flag stays null instead of false.
     */
    @Expose
    var isGroupChat: Boolean? = null

    // Full body of the message sent
    @Expose
    var messageBody: String? = null

    @Expose
    var senderJid: String? = null

    @Expose
    var senderNick: String? = null

    @Expose
    var dialogName: String? = null
}
