/*
 * Carries a single non-null ChatMessage set once through the constructor.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.ChatMessage

class UpdateTransferEvent(val chatMessage: ChatMessage)
