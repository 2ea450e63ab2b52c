/*
 * Immutable wrapper holding one Contact2, with no behaviour of its own.
 */
package com.rallavik.messenger.contacts.events

import com.rallavik.messenger.contacts.model.Contact2

class UpdateTypeStatusContactRoster(val contact: Contact2)
