/*
 * Base event that subclasses fill with a message, which stays mutable afterwards.
 */
package com.rallavik.messenger.eventbus

open class Event(var message: String)
