/*
 * Event pairing an integer result code with the message id it concerns.
 */
package com.rallavik.messenger.eventbus

class OnDownloadMediaResult(val result: Int, val messageId: String)
