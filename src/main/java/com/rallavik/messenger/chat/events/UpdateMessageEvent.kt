/*
 * Wraps one non-null ChatMessage, fixed once the instance is created.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.ChatMessage

class UpdateMessageEvent(val chatMessage: ChatMessage)
