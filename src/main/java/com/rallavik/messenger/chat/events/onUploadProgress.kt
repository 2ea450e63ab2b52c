/*
 * Pairs an Int progress with a messageId string, both read-only.
 */
package com.rallavik.messenger.chat.events

class onUploadProgress(val progress : Int, val messageId : String)
