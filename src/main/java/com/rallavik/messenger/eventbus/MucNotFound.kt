/*
 * Event with a message text plus the room name as plain text.
 */
package com.rallavik.messenger.eventbus

class MucNotFound(message: String, val room: String) : Event(message)
