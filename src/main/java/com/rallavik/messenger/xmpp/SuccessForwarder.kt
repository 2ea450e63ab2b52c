/*
 * Wraps a SendCallback and passes each onSuccess call straight to it.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.MessageSender.SendCallback

internal class SuccessForwarder(private val callback: SendCallback) : SendCallback {
    override fun onSuccess() {
        callback.onSuccess()
    }

}
