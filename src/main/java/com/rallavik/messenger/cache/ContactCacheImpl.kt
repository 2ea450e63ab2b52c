/*
 * Wraps the contact store from ChatDatabase with an in-memory list kept sorted by display name
 * through a locale Collator. Writes go to the store first and then patch the list. loadAllContacts
 * serves the list when it is populated and not flagged; otherwise it reloads from the store,
 * copies priorities from the ratings of the old entries, and refills the list in place. The list
 * is a CopyOnWriteArrayList, so each loop walks a snapshot while entries are removed or replaced.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.contacts.model.Contact2.Priority
import java.text.Collator
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class ContactCacheImpl private constructor(private val store: ContactCache): ContactCache {

    private val contacts: CopyOnWriteArrayList<Contact2> = CopyOnWriteArrayList()

    class ContactNameComparator : Comparator<Contact2> {
        private val collator = Collator.getInstance(Locale.getDefault())

        override fun compare(a1: Contact2?, a2: Contact2?): Int {
            // Compares display names with the default-locale Collator, so ordering follows the
            // device language rather than raw character codes.
            return collator.compare(a1?.displayName, a2?.displayName)
        }
    }

    /**
     * Starts false. invalidate sets it true, after which loadAllContacts always goes to the store,
     * since nothing here sets it back.
     */
    private var loaded = false

    companion object {
        private val instance = ContactCacheImpl(ChatDatabase.contactStore)

        fun getInstance(): ContactCacheImpl  {
            return instance
        }
    }

    override fun getContact(jid: String): Contact2? {
        return this.store.getContact(jid)
    }

    override fun addContact(contact: Contact2) {
        this.store.addContact(contact)
        // binarySearch returns -(insertion point) - 1 when no equal name exists, so pos -3 becomes
        // index 2; a match inserts at the found index, keeping the list sorted.
        val pos = Collections.binarySearch(contacts, contact, ContactNameComparator())
        contacts.add(if (pos < 0) -pos - 1 else pos, contact)
    }

    /**
     * Passes store results straight to the caller's callback without touching the in-memory list.
     */
    class CallbackForwarder(private val callback: ContactCache.ContactsCallback): ContactCache.ContactsCallback
    {
        override fun onContactsLoaded(contacts: java.util.ArrayList<Contact2>) {
            callback.onContactsLoaded(contacts)
        }

        override fun onDataNotAvailable() {
            callback.onDataNotAvailable()
        }
    }

    /**
     * Puts contactInfo in the slot of each entry with the same bare jid, only when
     * contactInfo.rating is above 0; the list is not re-sorted, so a changed name keeps its old
     * position.
     */
    fun updateContactInList(contactInfo: Contact2) {
        contacts.forEachIndexed { index, contact ->
            if (contact.jid.bareJidString == contactInfo.jid.bareJidString && contactInfo.rating > 0) {
                contacts.removeAt(index)
                contacts.add(index, contactInfo)
            }
        }
    }

    override fun loadContacts(dialogId: String, callback: ContactCache.ContactsCallback) {
        this.store.loadContacts(dialogId, CallbackForwarder(callback))
    }

    override fun loadContact(jid: String, callback: ContactCache.ContactCallback) {
        this.store.loadContact(jid, object : ContactCache.ContactCallback {
            override fun onContactLoaded(contact: Contact2) {
                // Replace
                contacts.remove(contact)
                val pos = Collections.binarySearch(contacts, contact, ContactNameComparator())
                contacts.add(if (pos < 0) -pos - 1 else pos, contact)
                callback.onContactLoaded(contact)
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })
    }

    override fun removeContact(jid: String) {
        this.store.removeContact(jid)
        // Removes the jid from the wrapped store and also from ChatDatabase.getContactStore(),
        // then drops every list entry whose bare jid equals the given string.
        ChatDatabase.getContactStore().removeContact(jid)
        contacts.forEach { contact ->
            if (contact.jid.bareJidString == jid) {
                contacts.remove(contact)
            }
        }
    }

    override fun loadAllContacts(callback: ContactCache.ContactsCallback) {
        // Serves a copy of the list without touching the store only while it has entries and
        // invalidate has not been called; an empty list always triggers a load.
        if (contacts.isNotEmpty() && !this.loaded) {
            return callback.onContactsLoaded(ArrayList(contacts))
        }

        this.store.loadAllContacts(
                object : ContactCache.ContactsCallback {
                    override fun onContactsLoaded(loadedContacts: ArrayList<Contact2>) {
                        // ordering by name
                        Collections.sort(loadedContacts, ContactNameComparator())
                        // Must run before contacts.clear, because it reads ratings from the old
                        // entries.
                        replaceContacts(loadedContacts)
                        contacts.clear()
                        // copy list, do not replace reference
                        contacts.addAll(loadedContacts)
                        // The caller gets the sorted loaded list itself, not the cached copy.
                        callback.onContactsLoaded(loadedContacts)
                    }

                    override fun onDataNotAvailable() {
                        callback.onDataNotAvailable()
                    }
                })
    }

    fun invalidate() {
        this.loaded = true
    }

    override fun updateContact(contactInfo: Contact2) {
        // Unlike updateContactInList, this replaces matching entries whatever the rating, after
        // writing to the store, and does not re-sort.
        this.store.updateContact(contactInfo)
        contacts.forEachIndexed { index, contact ->
            if (contact.jid.bareJidString == contactInfo.jid.bareJidString) {
                contacts.removeAt(index)
                contacts.add(index, contactInfo)
            }
        }
    }

    override fun evictContact(jid: String) {
        this.store.evictContact(jid)
    }

    /**
     * For each new contact, finds old entries with the same bare jid and maps a positive rating to
     * a priority: 1 gives low, 2 medium, 3 or more high. A rating of 0 or less keeps the loaded
     * priority. Work grows with new size times old size.
     */
    private fun replaceContacts(list: ArrayList<Contact2>) {
        if (contacts.size > 0) {
            val listSize = list.size
            for (i in 0 until listSize) {
                contacts.forEach { contact ->
                    if (contact.jid.bareJidString == list[i].jid.bareJidString) {
                        if (contact.rating > 0) {
                            if (contact.rating == 1) {
                                list[i].priority = Priority.low
                            } else if (contact.rating == 2) {
                                list[i].priority = Priority.medium
                            } else {
                                list[i].priority = Priority.high
                            }
                        }
                    }
                }
            }
        }
    }
}
