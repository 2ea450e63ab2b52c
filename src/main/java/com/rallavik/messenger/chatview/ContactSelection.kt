/*
 * Pairs a contact with a mutable selected flag. As a plain class, it is compared by reference.
 */
package com.rallavik.messenger.chatview

import com.rallavik.messenger.contacts.ContactModel

class ContactSelection(val contact: ContactModel, var selected: Boolean)
