package com.rallavik.messenger.eventbus

import xmpp.muc.room.ChatRoom

/**
 * Carries the room where admin rights were granted; not an Event subclass.
 */
class AdminGranted(val room: ChatRoom)
