package com.rallavik.messenger.chat.events

import com.rallavik.messenger.chat.model.RallavikChat

/**
 * Wraps one RallavikChat for receivers of this event.
 */
class UpdateRallavikEvent(val qchat: RallavikChat)
