package com.rallavik.messenger.eventbus

import xmpp.muc.room.ChatRoom

/**
 * The banned user is a plain String, not a jid type.
 */
class UserBanned(val room: ChatRoom, val user: String)
