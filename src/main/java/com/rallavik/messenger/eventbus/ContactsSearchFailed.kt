/*
 * Event whose only content is the failure message passed to it.
 */
package com.rallavik.messenger.eventbus

class ContactsSearchFailed(message: String) : Event(message)
