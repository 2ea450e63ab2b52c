/*
 * Wraps one ChatMessage in a read-only property fixed at construction.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.ChatMessage

class ChangedAdminMessage(val message: ChatMessage)
