package com.rallavik.messenger.chat.events

/**
 * Posted when the message with this id has been destroyed (self-destruction ran out or it was
 * deleted from a viewer).
 */
class DestroyMessageEvent(val id: String)
