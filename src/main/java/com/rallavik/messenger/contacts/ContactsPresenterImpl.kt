/*
 * Drives the contacts screen and registers itself with the view it is given. start, onResume and
 * hideLoading all lead to one load that refreshes the roster, fetches the contacts and shows
 * either the list or the empty state. Opening a chat reuses the chat for that JID or creates one
 * for the signed-in account. The inProgress flag lets only one removal run at a time and blocks
 * showContact until it reports back.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.util.encoding.unaccent
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.XmppRosterManager

class ContactsPresenterImpl(val view: ContactsPresenter) : ContactsListView {
    private var inProgress = false

    init {
        view.setPresenter(this)
    }

    fun onResume() {
        hideLoading()
    }

    override fun showError(jid: String) {
        view.searchContacts(jid)
    }

    override fun hideLoading() {
        loadContacts(true, true)
    }

    override fun start() {
        hideLoading()
    }

    /**
     * showDialog only controls hiding the empty state first; the reload after a removal passes
     * false, so that step is skipped.
     */
    private fun loadContacts(allowSendRequest: Boolean, showDialog: Boolean) {
        if (showDialog) {
            view.hideEmptyState()
        }
        if (allowSendRequest) {
            XmppRosterManager.getInstance().refresh()
        }

        XmppRosterManager.getInstance().getContacts {
            displayContacts(it)
        }
    }


    private fun displayContacts(contacts2: ArrayList<Contact2>) {
        if (contacts2.isEmpty()) {
            view.showEmptyState()
        } else {
            view.showContacts(contacts2)
        }
    }

    override fun showPresence(jid: JidRallavik) {
        val chat = ChatManager2.ChatDependencies.getInstance().getChat(jid)
        if (chat != null) {
            view.openChat(chat)
        } else {
            // With no account in the session, nothing is opened.
            val bareJid = SessionManager.getInstance().account?.jid
            bareJid?.let {
                val chatNew = ChatManager2.ChatDependencies.getInstance().createChat(it, jid)
                view.openChat(chatNew)
            }
        }
    }

    override fun showContact(contact: Contact2) {
        if (!inProgress) {
            // The second argument is whether the session's cachedState is at least 11.
            view.selectContact(contact, SessionManager.getInstance().cachedState >= 11)
        }
    }

    override fun showLoading() {
        view.loadContacts()
    }

    override fun showContactSelection(contact: Contact2, isBidirectional: Boolean) {
        if (!inProgress) {
            // inProgress is cleared only inside the roster callbacks, whether or not they succeed,
            // so further removals and selections are ignored until the first one reports back.
            inProgress = true
            var isOk = false
            if (isBidirectional) {
                XmppRosterManager.getInstance().removeContact(contact, fun(ok: Boolean) {
                    inProgress = false
                    if (ok) {
                        isOk = true
                    }
                })
            } else {
                XmppRosterManager.getInstance().unsubscribeContact(contact, fun(ok: Boolean) {
                    inProgress = false
                    if (ok) {
                        isOk = true
                    }
                })
            }
            // isOk is read as soon as the roster call returns, so this block runs only if the
            // callback has already reported success by then. It drops the cached contact and its
            // photo, then reloads with a roster refresh.
            if (isOk) {
                ContactCacheImpl.getInstance().removeContact(contact.jid.getBareJidString())
                ChatDatabase.jidInfo().setPhoto(contact.jid.getBareJidString(), null)
                loadContacts(true, false)

                //rename the chat
                val chat = ChatManager2.ChatDependencies.getInstance().getChat(contact.jid)
                // Only chats of type 1 are renamed to the contact's title, both on the object and
                // through renameChat.
                if (chat != null && chat.chatType == 1) {
                    chat.name = contact.title
                    ChatManager2.ChatDependencies.getInstance().renameChat(chat, contact.title)
                }
            }
        }
    }

    fun filter(filter: String) {
        // The query goes through unaccent as the names do, then is lowercased and trimmed, so a
        // query of " Jó " becomes "jo".
        val str = filter.unaccent().lowercase().trim()
        XmppRosterManager.getInstance().getContacts { contacts ->
            if (str.length > 0) {
                val filteredContacts : ArrayList<Contact2> = ArrayList()
                contacts.forEach { contact ->
                    val contactName = contact.displayName.unaccent().lowercase()
                    if (contactName.contains(str)) {
                        filteredContacts.add(contact)
                    }
                }
                if (filteredContacts.isEmpty()) {
                    view.showEmptyState()
                } else {
                    view.updateContacts(filteredContacts)
                }
            } else {
                // An empty query, including one made only of spaces, shows the full list through
                // showContacts rather than updateContacts.
                view.showContacts(contacts)
            }
        }
    }
}
