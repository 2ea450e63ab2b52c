package com.rallavik.messenger.eventbus

import xmpp.muc.room.ChatRoom

/**
 * Carries the room the user was banned from; has no message field.
 */
class BannedFromRoom(val room: ChatRoom)
