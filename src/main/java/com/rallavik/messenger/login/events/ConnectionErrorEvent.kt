/*
 * Holds a fixed Spanish connection-error message that is the same for every instance.
 */
package com.rallavik.messenger.login.events

class ConnectionErrorEvent {
    val message = "Error de conexíon"
}
