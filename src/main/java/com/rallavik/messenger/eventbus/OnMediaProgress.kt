/*
 * Event carrying an integer progress value plus dialog and message ids.
 */
package com.rallavik.messenger.eventbus

class OnMediaProgress(val progress: Int, val dialogId: String, val messageId: String)
