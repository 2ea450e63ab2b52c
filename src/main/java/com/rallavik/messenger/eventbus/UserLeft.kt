package com.rallavik.messenger.eventbus

import xmpp.muc.room.ChatRoom

/**
 * Same shape as UserBanned: the room plus the departing user as a String.
 */
class UserLeft(val room: ChatRoom, val user: String)
