/*
 * Event whose only content is the server failure message passed to it.
 */
package com.rallavik.messenger.eventbus

class ServerFailure(message: String) : Event(message)
