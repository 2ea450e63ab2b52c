package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.RallavikChat

/**
 * Carries the RallavikChat that was removed, for receivers.
 */
class DialogRemovedEvent(val qchat: RallavikChat)
