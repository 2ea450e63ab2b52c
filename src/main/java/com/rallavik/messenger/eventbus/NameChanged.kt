package com.rallavik.messenger.eventbus

import xmpp.muc.room.ChatRoom

/**
 * Pairs a room with its new name; not an Event subclass.
 */
class NameChanged(val room: ChatRoom, val name: String)
