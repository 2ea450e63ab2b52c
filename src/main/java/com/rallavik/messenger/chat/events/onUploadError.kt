/*
 * Carries a single non-null messageId string, fixed at construction time.
 */
package com.rallavik.messenger.chat.events

class onUploadError(val messageId : String)
