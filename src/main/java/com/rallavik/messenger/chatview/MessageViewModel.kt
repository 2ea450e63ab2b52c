/*
 * Pairs a message with a selection flag, and both can be reassigned. As a plain class, it is
 * compared by reference.
 */
package com.rallavik.messenger.chatview

import com.rallavik.messenger.chat.model.ChatMessage

class MessageViewModel(var message: ChatMessage, var selected: Boolean)
