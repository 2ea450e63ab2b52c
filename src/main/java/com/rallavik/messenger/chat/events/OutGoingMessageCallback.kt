/*
 * Declares two callbacks with no parameters or result, which implementers must override.
 */
package com.rallavik.messenger.chat.events

interface OutGoingMessageCallback {

    fun onMessageSent()

    fun onMessageFailed()

}
