/*
 * Keeps the local contact cache in step with the XMPP roster and answers presence subscription
 * traffic for the signed-in account. onConnected must be called first: it attaches the subscribe,
 * unsubscribe and unsubscribed presence listeners to the connection and queues RosterConnectTask,
 * which gets the Roster, waits for it to load and then runs syncRoster once. syncRoster drops
 * cached contacts that have no roster entry and adds cache entries for new to/both entries. It
 * then asks the API for fresh profiles, which fetchContact writes back to the cache along with the
 * vCard avatar from loadAvatar. At runtime RosterEventListener completes one-sided subscriptions
 * and turns each presence into cached nickname, status, avatar and priority changes, each
 * announced on the EventBus.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.chat.events.UpdateDialogEvent
import com.rallavik.messenger.contacts.events.DeleteContact
import com.rallavik.messenger.contacts.events.UpdateRoster
import com.rallavik.messenger.contacts.events.UpdateTypeStatusContactRoster
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.utils.Sha1Hasher
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.extensions.PhotoUpdateExtension
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import org.jxmpp.jid.BareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Presence.Mode
import org.jivesoftware.smack.packet.Presence.Type
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterEntry
import org.jivesoftware.smack.roster.RosterListener
import org.jivesoftware.smack.roster.RosterLoadedListener
import org.jivesoftware.smack.roster.packet.RosterPacket
import org.jivesoftware.smackx.nick.packet.Nick
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jivesoftware.smackx.vcardtemp.packet.VCard

/**
 * Singleton reached through INSTANCE or getInstance(); the private constructor keeps one roster
 * reference, one listener set and one task queue per process.
 */
class XmppRosterManager private constructor() {
    /**
     * RosterConnectTask and the roster sync it triggers both go through this queue, so the sync is
     * moved off whichever thread Smack uses to report that the roster has loaded.
     */
    private val rosterQueue = TaskQueue("rosterQueue")

    init {
        // In manual mode Smack's roster neither accepts nor rejects incoming subscription requests
        // by itself; SubscribeListener answers them instead. The default applies to Roster
        // instances obtained later, so it is set here before RosterConnectTask calls
        // Roster.getInstanceFor.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual)
    }

    private val rosterListener = RosterEventListener()
    /**
     * The three stanza listeners are shared singletons, attached with their filters in
     * onConnected.
     */
    private val subscribeListener: StanzaListener = SubscribeListener.INSTANCE
    private val unsubscribedListener: StanzaListener = UnsubscribedListener.INSTANCE
    private val deleteContactListener: StanzaListener = DeleteContactListener.INSTANCE
    private var vCardManager: VCardManager? = null
    /**
     * Stays null until RosterConnectTask runs; addContact, removeContact and unsubscribeContact
     * treat null as not ready and report failure.
     */
    private var roster: Roster? = null

    /**
     * Removes the contact's roster entry and reports the outcome through callback, which is called
     * exactly once on every path. It reports false when there is no roster yet or the network
     * preference says offline. A contact with no roster entry counts as removed and reports true.
     * Not-connected and no-response failures also ask ConnectionManager to test the connection.
     * Because run is inline, each return inside the catch blocks leaves removeContact itself, so
     * callback(true) is skipped after a failure.
     */
    fun removeContact(contact: Contact2, callback: (Boolean) -> Unit) {
        roster?.run {
            if (!GeneralPreferences.instance.isNetworkStatus()) {
                callback(false)
            } else {
                val rosterEntry: RosterEntry? = this.getEntry(contact.jid.entityBareJid)
                if (rosterEntry != null) {
                    try {
                        Logger.d("onResponse: " + rosterEntry)
                        // removeEntry waits for the server's reply, so this call blocks the
                        // calling thread until it answers or times out.
                        this.removeEntry(rosterEntry)
                    } catch (e: SmackException.NotLoggedInException) {
                        Logger.d("NotLoggedInException " + e)
                        e.printStackTrace()
                        callback(false)
                        return
                    } catch (e: SmackException.NotConnectedException) {
                        Logger.d("NotConnectedException " + e)
                        e.printStackTrace()
                        ConnectionManager.getInstance().testConnection(true)
                        callback(false)
                        return
                    } catch (e: XMPPException.XMPPErrorException) {
                        Logger.d("XMPPErrorException " + e)
                        e.printStackTrace()
                        callback(false)
                        return
                    } catch (e: SmackException.NoResponseException) {
                        Logger.d("NoResponseException " + e)
                        e.printStackTrace()
                        ConnectionManager.getInstance().testConnection(true)
                        callback(false)
                        return
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        callback(false)
                        return
                    }
                }

                callback(true)
            }
        } ?: run {
            callback(false)
        }
    }

    /**
     * Reconciles cached contacts with the server roster inside the getContacts callback, so
     * nothing happens if the cache reports no data. First pass: a cached contact whose bare JID
     * has no roster entry is removed from the cache. A contact with a to or both entry is
     * refreshed through fetchContact unless blocked; a blocked one is still refreshed when its
     * nickname is disabled and its display name is blank. Second pass: each to or both entry
     * without a cached contact gets a new cache entry built from the roster item, which is then
     * fetched.
     */
    private fun syncRoster(entries: Collection<RosterEntry>) {
        getContacts { contactList ->
            for (contact in contactList) {
                val contactJid = contact.jid.entityBareJid

                val entry: RosterEntry? = entries.firstOrNull {
                    it.jid == contactJid
                }
                if (entry == null) {
                    ContactCacheImpl.getInstance()
                        .removeContact(contact.jid.bareJidString)
                    continue
                }

                if (entry.type == RosterPacket.ItemType.both || entry.type == RosterPacket.ItemType.to) {
                    if (!contact.isBlocked) {
                        this.fetchContact(contact, SessionHolder.getInstance().cachedMode)
                    } else if (!contact.isNicknameEnabled && contact.displayName.trim().isEmpty()) {
                        this.fetchContact(contact, SessionHolder.getInstance().cachedMode)
                    }
                }

                // Set once per cached contact, so an empty cache leaves the flag unchanged;
                // fetchContact clears it again when the API has no data.
                GeneralPreferences.instance.setRosterFirstLoad(true)
            }

            // Roster entries that have no cached contact yet
            for (entry in entries) {
                val exists = contactList.any { it.jid.entityBareJid == entry.jid }

                if (!exists && (entry.type == RosterPacket.ItemType.to || entry.type == RosterPacket.ItemType.both)) {
                    val companion = Contact2.COMPANION
                    val contactRoster = companion.fromRosterEntry(entry)
                    ContactCacheImpl.getInstance().addContact(contactRoster)
                    fetchContact(contactRoster, SessionHolder.getInstance().cachedMode)
                }
            }
        }
        // Posted once loadAllContacts returns, whether or not the callback above has run yet;
        // fetchContact and loadAvatar post UpdateRoster again as profile data arrives.
        EventBus.getDefault().post(UpdateRoster())
    }

    /**
     * Subscribes to the user, approves their subscription in advance, creates the roster entry
     * named fullName with no groups, caches the contact and loads its avatar. Returns true only
     * when every step finished without one of the caught exceptions, and false when the roster is
     * not set yet. Not-connected and no-response failures also trigger a connection test. The
     * roster entry uses the first element of contact.jids, while the presences go to the JID that
     * fromUserResponse built.
     */
    fun addContact(contact: UserApiResponse, muteNotif: Boolean = false): Boolean {
        if (this.roster != null) {
            try {
                val companion = Contact2.COMPANION
                val contactReceived = companion.fromUserResponse(contact)
                // Subscribe asks for their presence; the subscribed that follows grants ours
                // without waiting for their request, so both directions are requested together.
                var subscribetoPresence1 = Presence(Type.subscribe)
                subscribetoPresence1.to = contactReceived.jid.entityBareJid
                subscribetoPresence1.mode = Mode.available
                ConnectionManager.getInstance().sendStanza(subscribetoPresence1)
                subscribetoPresence1 = Presence(Type.subscribed)
                subscribetoPresence1.to = contactReceived.jid.entityBareJid
                subscribetoPresence1.mode = Mode.available
                ConnectionManager.getInstance().sendStanza(subscribetoPresence1)
                val jid: String? = contact.jids?.get(0)?.jid
                val bareJid: BareJid = JidCreate.bareFrom(jid)

                // createEntry waits for the server's reply; if it throws, the cache insert and
                // avatar load below are skipped and false is returned.
                this.roster?.createEntry(bareJid, contact.fullName, null)

                ContactCacheImpl.getInstance().addContact(contactReceived)
                this.loadAvatar(contactReceived)
                return true
            } catch (e: SmackException.NotLoggedInException) {
                Logger.d("Hubo un error al tratar de agregar contact al roster $e")
                e.printStackTrace()
                return false
            } catch (e: SmackException.NotConnectedException) {
                Logger.d("Hubo un error al tratar de agregar contact al roster $e")
                e.printStackTrace()
                ConnectionManager.getInstance().testConnection(true)
                return false
            } catch (e: XMPPException.XMPPErrorException) {
                Logger.d("Hubo un error al tratar de agregar contact al roster $e")
                e.printStackTrace()
                return false
            } catch (e: SmackException.NoResponseException) {
                Logger.d("Hubo un error al tratar de agregar contact al roster $e")
                e.printStackTrace()
                ConnectionManager.getInstance().testConnection(true)
                return false
            } catch (e: InterruptedException) {
                e.printStackTrace()
                return false
            } catch (e: XmppStringprepException) {
                e.printStackTrace()
                return false
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                return false
            }

        } else {
            return false
        }
    }

    /**
     * Asks the server to stop delivering this contact's presence; the roster entry is left in
     * place, since removeContact is what deletes it. callback gets false when there is no roster,
     * the network preference says offline or the send throws. It gets true as soon as the stanza
     * is handed to the connection, not when the server confirms.
     */
    fun unsubscribeContact(contact: Contact2, callback: (Boolean) -> Unit) {
        this.roster?.run {
            if (!GeneralPreferences.instance.isNetworkStatus()) {
                callback(false)
            } else {
                val unsubscribePresence: Stanza = Presence(Type.unsubscribe)
                unsubscribePresence.to = contact.jid.entityBareJid

                try {
                    ConnectionManager.getInstance().sendStanza(unsubscribePresence)
                } catch (e: SmackException.NotConnectedException) {
                    callback(false)
                    ConnectionManager.getInstance().testConnection(true)
                    return
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    callback(false)
                    return
                }

                callback(true)
            }
        } ?: run {
            callback(false)
        }
    }

    /**
     * Requests the contact's profile from the API in the given mode. On success the converted
     * contact replaces the cached one, its vCard avatar is loaded, evictContact is called for its
     * bare JID and UpdateRoster is posted. A response that fromUserResponse rejects with
     * IllegalArgumentException is dropped. When the API has no data, the roster-first-load flag is
     * cleared.
     */
    private fun fetchContact(contact: Contact2, mode: Int) {
        ApiManager.instance.getContact(contact.jid.bareJidString, mode,
            object : ApiManager.LoadUserCallback {
                override fun onUserLoaded(user: UserApiResponse) {
                    try {
                        val companion = Contact2.COMPANION
                        val contactReceived = companion.fromUserResponse(user)
                        ContactCacheImpl.getInstance()
                            .updateContact(contactReceived)
                        loadAvatar(contactReceived)
                        ContactCacheImpl.getInstance()
                            .evictContact(contact.jid.bareJidString)
                        EventBus.getDefault().post(UpdateRoster())
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }

                override fun onDataNotAvailable() {
                    GeneralPreferences.instance.setRosterFirstLoad(false)
                }
            })
    }

    /**
     * Loads the contact's vCard synchronously from a manager for ConnectionManager's current
     * connection. When the vCard carries an avatar, it is stored on the contact object and in the
     * jid-info table together with the contact's title, and a dialog update for the contact's chat
     * plus a roster update are posted. No avatar means nothing is changed or posted. Connection,
     * timeout and server errors are swallowed, so callers cannot tell a failure from a contact
     * without a photo.
     */
    private fun loadAvatar(contact: Contact2) {
        val manager = VCardManager.getInstanceFor(ConnectionManager.getInstance().connection)

        if (manager != null) {
            try {
                val vCard: VCard = manager.loadVCard(contact.jid.entityBareJid)
                if (vCard.avatar != null) {
                    contact.avatar = vCard.avatar
                    ChatDatabase.jidInfo().setNicknameAndPhoto(contact.jid.bareJidString, contact.title, vCard.avatar)

                    val it = ChatManager2.getInstance().getChat(contact.jid)
                    val event = UpdateDialogEvent(it)
                    EventBus.getDefault().post(event)
                    EventBus.getDefault().post(UpdateRoster())
                }
            } catch (e: SmackException.NotConnectedException) {
            } catch (e: SmackException.NoResponseException) {
            } catch (e: XMPPException.XMPPErrorException) {
            }
        }

    }

    /**
     * Passes the cached contacts to function through ContactsLoadCallback; function is not called
     * when the cache reports no data.
     */
    fun getContacts(function: (ArrayList<Contact2>) -> Unit) {
        ContactCacheImpl.getInstance().loadAllContacts(ContactsLoadCallback(function))
    }

    fun loadRoster(function: (ArrayList<Contact2>) -> Unit) = getContacts(function)

    /**
     * Only invalidates the contact cache; the roster itself is not reloaded.
     */
    fun refresh() {
        ContactCacheImpl.getInstance().invalidate()
    }

    private fun logEvent(stringEntries: String) {
    }

    /**
     * Runs on rosterQueue for each connection given to onConnected. It binds the vCard manager and
     * Roster to that connection, attaches the roster listener and arranges for syncRoster to run
     * once the roster has loaded.
     */
    private inner class RosterConnectTask(private val connection: XMPPConnection) : Runnable {
        override fun run() {
            vCardManager = VCardManager.getInstanceFor(connection)

            roster = Roster.getInstanceFor(connection)
            roster?.addRosterListener(rosterListener)
            // The entries are read once the server's roster has arrived (login loads it meanwhile).
            runCatching { if (roster?.isLoaded == false) roster?.reloadAndWait() }
            // That wait ends after the reply timeout: on a busy machine the roster comes later, and is
            // synced then (the roster listener adds no contact of ours), never as an empty roster.
            val synced = AtomicBoolean()
            // Can fire from Smack's loaded callback and from the direct call below; the
            // compare-and-set lets only the first of these enqueue the sync. The queued task
            // removes the listener so later reloads of this roster do not reach it.
            val whenLoaded = object : RosterLoadedListener {
                override fun onRosterLoaded(loaded: Roster) {
                    if (synced.compareAndSet(false, true)) rosterQueue.enqueue { loaded.removeRosterLoadedListener(this); syncRoster(loaded.entries) }
                }
                // A failed load enqueues nothing and leaves synced false, so a later successful
                // load of this roster can still trigger the single sync.
                override fun onRosterLoadingFailed(exception: Exception) {}
            }
            roster?.addRosterLoadedListener(whenLoaded)
            // Covers a load that finished before the listener was added, since its loaded event
            // would not fire again.
            roster?.let { if (it.isLoaded) whenLoaded.onRosterLoaded(it) }
        }
    }

    inner class RosterEventListener : RosterListener {
        /**
         * For each added address whose entry has type from (they receive our presence, we do not
         * receive theirs), asks for the reverse subscription. A cached contact gets a subscribe
         * presence at once; an unknown one is fetched from the API and passed to addContact. An
         * address with no roster entry ends the loop, so the remaining addresses in that batch are
         * not processed.
         */
        override fun entriesAdded(addresses: Collection<Jid>) {
            logEvent("entriesAdded function called")

            for (address in addresses) {
                val entry = roster?.getEntry(address.asBareJid()) ?: break

                if (entry.type == RosterPacket.ItemType.from) {
                    val jid = entry.jid.asEntityBareJidIfPossible().asEntityBareJidString()

                    ContactCacheImpl.getInstance().loadContact(jid, ContactLoadCallback(entry))
                }
            }

        }

        /**
         * Handles the cache lookup for one from entry; entry is kept so the JID can be taken from
         * the roster item when the cache has no contact.
         */
        inner class ContactLoadCallback(private val entry: RosterEntry) : ContactCache.ContactCallback {
            override fun onContactLoaded(contact: Contact2) {
                val subscribePresence: Stanza = Presence(Type.subscribe)
                subscribePresence.to = contact.jid.entityBareJid

                try {
                    ConnectionManager.getInstance().sendStanza(subscribePresence)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }

            override fun onDataNotAvailable() {
                ApiManager.instance.getContact(entry.jid.asEntityBareJidIfPossible().asEntityBareJidString(), SessionHolder.getInstance().cachedMode,
                    object : ApiManager.LoadUserCallback {
                        override fun onUserLoaded(user: UserApiResponse) {
                            //Cleaning email and phone
                            user.email = ""
                            user.mobilePhone = ""

                            // addContact sends subscribe and subscribed, creates the roster entry
                            // and caches the user; its boolean result is not used here.
                            addContact(user)
                        }

                        override fun onDataNotAvailable() {}
                    }
                )
            }
        }

        override fun entriesDeleted(addresses: Collection<Jid>) {
            logEvent("entriesDeleted function called")
        }

        override fun entriesUpdated(addresses: Collection<Jid>) {
            logEvent("entriesUpdated function called")
        }

        /**
         * Looks up the sender's bare JID in the cache; presences from JIDs with no cached contact
         * are ignored, since PresenceUpdateCallback.onDataNotAvailable does nothing.
         */
        override fun presenceChanged(presence: Presence) {
            ContactCacheImpl.getInstance().loadContact(presence.from.asBareJid().toString(), PresenceUpdateCallback(presence))
        }

        inner class PresenceUpdateCallback(private val presence: Presence) : ContactCache.ContactCallback {
            override fun onDataNotAvailable() {

            }

            /**
             * Applies one presence to the cached contact in order: avatar check, nickname, status
             * text and priority. It then updates the contact in the cached list and posts
             * UpdateTypeStatusContactRoster even when nothing changed.
             */
            override fun onContactLoaded(contact: Contact2) {
                val nick = presence.getExtension("http://jabber.org/protocol/nick") as Nick?
                val photoUpdate =
                    presence.getExtension("vcard-temp:x:update") as StandardExtensionElement?

                if (photoUpdate != null) {
                    val hashElement = photoUpdate.getFirstElement("photo")
                    // A missing photo element or one without text leaves the hash empty.
                    var hash = ""
                    if (hashElement != null)
                        hash = hashElement.text ?: ""

                    val photoObject = PhotoUpdateExtension(hash)
                    // This default, reload unless blocked, survives only when the hash is empty;
                    // any non-empty hash sets the value below regardless of blocking.
                    var shouldLoadAvatar: Boolean = !contact.isBlocked

                    if (contact.avatar != null && photoObject.hash.length > 0) {
                        // With an avatar already cached, reload only when the advertised hash
                        // matches neither the SHA-1 of Arrays.toString of the avatar bytes nor the
                        // stored avatarHash, compared in lowercase. Example: hash "AB12" and
                        // avatarHash "ab12" make the second test false, so there is no reload.
                        shouldLoadAvatar = (Sha1Hasher.sha1Hex(Arrays.toString(contact.avatar)) != photoObject.hash.lowercase()) and (contact.avatarHash.lowercase() != photoObject.hash.lowercase())
                    } else if (contact.avatar == null && photoObject.hash.length > 0) {
                        shouldLoadAvatar = true
                    }

                    if (shouldLoadAvatar) {
                        System.out.println("updating photo for :" + presence.from.asEntityBareJidIfPossible())
                        loadAvatar(contact)
                    }
                }

                if (nick != null) {
                    // Only a changed nickname is written to the title, saved as the chat name and
                    // announced, so repeated presences do not post redundant roster updates.
                    if (contact.title != nick.name) {
                        contact.title = nick.name

                        ChatDatabase.jidInfo().setChatName(contact.jid.bareJidString, nick.name)
                        EventBus.getDefault().post(UpdateRoster())
                    }
                }

                // A null status leaves the old text; a changed one is saved with the whole contact
                // through the contact store.
                if (presence.status != null) {
                    if (contact.status != presence.status) {
                        contact.status = presence.status
                        ChatDatabase.getContactStore().addContact(contact)
                        EventBus.getDefault().post(UpdateRoster())
                    }
                }

                // Priority mapping: mode chat, or mode available with type available, gives low;
                // away with type available gives high; everything else gives medium. Example: mode
                // dnd with type available is neither chat nor available/available nor away, so it
                // gets medium; an unavailable presence also gets medium.
                if (presence.mode != Mode.chat && (presence.mode != Mode.available || presence.type != Type.available)) {
                    if (presence.mode == Mode.away && presence.type == Type.available) {
                        contact.priority = Contact2.Priority.high
                    } else if (presence.mode == Mode.available && presence.type == Type.unavailable) {
                        contact.priority = Contact2.Priority.medium
                    } else {
                        contact.priority = Contact2.Priority.medium
                    }
                } else {
                    contact.priority = Contact2.Priority.low
                }

                ContactCacheImpl.getInstance().updateContactInList(contact)
                EventBus.getDefault().post(UpdateTypeStatusContactRoster(contact))

            }
        }
    }

    /**
     * Adapts a plain function to the cache's list callback; when the cache has no data, the
     * function is never invoked.
     */
    class ContactsLoadCallback(private val function: (ArrayList<Contact2>) -> Unit) : ContactCache.ContactsCallback {
        override fun onDataNotAvailable() {

        }

        override fun onContactsLoaded(contacts: ArrayList<Contact2>) {
            function(contacts)

        }
    }

    /**
     * Accepts only subscribe presences; onConnected pairs it with SubscribeListener.
     */
    private class SubscribeFilter private constructor() : StanzaFilter {
        override fun accept(stanza: Stanza): Boolean {
            return stanza is Presence && stanza.type == Type.subscribe
        }

        companion object {
            val instance = XmppRosterManager.SubscribeFilter()
        }
    }

    /**
     * Accepts only unsubscribe presences; onConnected pairs it with UnsubscribedListener.
     */
    private class UnsubscribeFilter private constructor() :   StanzaFilter {
        override fun accept(stanza: Stanza): Boolean {
            return stanza is Presence && stanza.type == Type.unsubscribe
        }

        companion object {
            val instance = XmppRosterManager.UnsubscribeFilter()
        }
    }

    /**
     * Accepts only unsubscribed presences, meaning a contact has cancelled or refused our
     * subscription to them; onConnected pairs it with DeleteContactListener.
     */
    private class UnsubscribedFilter private constructor() : StanzaFilter {
        override fun accept(stanza: Stanza): Boolean {
            return stanza is Presence && stanza.type == Type.unsubscribed
        }

        companion object {
            val instance = XmppRosterManager.UnsubscribedFilter()
        }
    }

    /**
     * Approves each incoming subscription request by replying subscribed to the sender's from
     * address; this reply is needed because the subscription mode is manual.
     */
    private class SubscribeListener private constructor() : StanzaListener {
        override fun processStanza(packet: Stanza) {
            Logger.d("subscribe: subscribePresenceListener")
            val subscribedPacket = Presence(Type.subscribed)
            subscribedPacket.to = packet.from

            try {
                ConnectionManager.getInstance().sendStanza(subscribedPacket)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        companion object {
            val INSTANCE = XmppRosterManager.SubscribeListener()
        }
    }

    private class UnsubscribedListener private constructor() : StanzaListener {
        @Throws(InterruptedException::class)
        override fun processStanza(packet: Stanza) {
            val subscribedPacket: Stanza = Presence(Type.unsubscribed)
            subscribedPacket.to = packet.from
        }

        companion object {
            val INSTANCE = XmppRosterManager.UnsubscribedListener()
        }
    }

    /**
     * For an unsubscribed presence, looks up the sender in the contact cache by packet.from as a
     * string. If found, it posts DeleteContact and replies unsubscribed; senders not in the cache
     * get no reply and cause no event.
     */
    private class DeleteContactListener private constructor() : StanzaListener {
        override fun processStanza(packet: Stanza) {
            val unsubscribedPacket: Stanza = Presence(Type.unsubscribed)
            unsubscribedPacket.to = packet.from

            try {
                val contact = ContactCacheImpl.getInstance().getContact(packet.from.toString())
                if (contact != null) {
                    EventBus.getDefault().post(DeleteContact(contact))
                    ConnectionManager.getInstance().sendStanza(unsubscribedPacket)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        companion object {
            val INSTANCE = XmppRosterManager.DeleteContactListener()
        }
    }

    companion object {
        /**
         * Created when the companion initializes; its instance fields refer only to the listener
         * singletons, not to the filters declared below it.
         */
        val INSTANCE = XmppRosterManager()

        @JvmStatic
        fun getInstance() = INSTANCE
        private val subscribeFilter = XmppRosterManager.SubscribeFilter.instance
        private val unsubscribeFilter = XmppRosterManager.UnsubscribeFilter.instance
        private val unsubscribedFilter = XmppRosterManager.UnsubscribedFilter.instance
    }

    /**
     * Must be called for each new connection before the roster methods can succeed. It registers
     * the three presence listeners as async listeners, so they run off the connection's reader
     * thread, then queues RosterConnectTask to bind the roster.
     */
    fun onConnected(connection: XMPPConnection) {
        connection.addAsyncStanzaListener(subscribeListener, subscribeFilter)
        connection.addAsyncStanzaListener(unsubscribedListener, unsubscribeFilter)
        connection.addAsyncStanzaListener(deleteContactListener, unsubscribedFilter)
        this.rosterQueue.enqueue(RosterConnectTask(connection))
    }

}
