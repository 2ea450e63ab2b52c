package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.RallavikChat

/**
 * Wraps the RallavikChat that the typing state belongs to.
 */
class TypingEvent(val rallavikChat: RallavikChat)
