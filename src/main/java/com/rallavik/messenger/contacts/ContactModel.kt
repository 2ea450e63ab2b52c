package com.rallavik.messenger.contacts

/** A roster contact; the same class as contacts.model.Contact2. */
typealias ContactModel = com.rallavik.messenger.contacts.model.Contact2
