/*
 * Exception whose message names the contact JID missing an argument.
 */
package com.rallavik.messenger.exceptions

class MissingArgumentException(private val contactJid: String) : Throwable() {
    override val message: String?
        get() = String.format("Missing argument for %s", contactJid)
}
