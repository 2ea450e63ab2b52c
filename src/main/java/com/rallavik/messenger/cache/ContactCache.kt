/*
 * Declares contact storage keyed by jid string. Single lookups return directly, while loads report
 * through callbacks, either with the contacts found or through onDataNotAvailable, so callers must
 * handle both outcomes.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.contacts.model.Contact2

interface ContactCache {
    fun getContact(jid: String): Contact2?

    fun addContact(contact: Contact2)

    fun loadContacts(dialogId: String, callback: ContactsCallback)

    fun loadContact(jid: String, callback: ContactCallback)

    fun removeContact(jid: String)

    fun loadAllContacts(callback: ContactsCallback)

    fun updateContact(contactInfo: Contact2)

    fun evictContact(jid: String)

    interface ContactsCallback  {
        fun onContactsLoaded(chats: ArrayList<Contact2>)

        fun onDataNotAvailable()
    }

    interface ContactCallback {
        fun onContactLoaded(contact: Contact2)

        fun onDataNotAvailable()
    }
}
