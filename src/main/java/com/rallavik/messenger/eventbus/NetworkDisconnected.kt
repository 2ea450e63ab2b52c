/*
 * Event with an empty message, so its type alone carries the meaning.
 */
package com.rallavik.messenger.eventbus

class NetworkDisconnected : Event("")
