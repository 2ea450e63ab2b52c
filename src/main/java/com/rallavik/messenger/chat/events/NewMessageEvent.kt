/*
 * Carries one ChatMessage whose reference cannot change after construction.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.ChatMessage

class NewMessageEvent(val chatMessage: ChatMessage)
