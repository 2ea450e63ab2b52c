/*
 * Event with an empty message, so its type alone signals cancellation.
 */
package com.rallavik.messenger.eventbus

class ContactsSearchCanceled : Event("")
