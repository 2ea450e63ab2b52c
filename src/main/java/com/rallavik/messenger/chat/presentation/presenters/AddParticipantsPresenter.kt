/*
 * Adds contacts that the user picks in a list to an existing group chat, identified by the dialog
 * id. start loads the contacts into a sorted list of unselected ContactSelection entries, and
 * onTextChanged filters that list by display name. onDetach turns the selected entries into
 * Participant objects and drops those whose jid the chat manager reports as already in the group.
 * It then adds the rest to the chat's multi-user room, reports each one's membership through
 * ApiManager, and posts a local notification message for each. The three lists are state shared by
 * these callbacks, and contactSelections is only filled once start has delivered contacts.
 */
package com.rallavik.messenger.chat.presentation.presenters

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chatview.ChatListView
import com.rallavik.messenger.chatview.ChatViewListener
import com.rallavik.messenger.chatview.ContactSelection
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.requests.RequestUserMucStatus
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import app.logging.core.Logger
import org.jivesoftware.smack.SmackException
import java.text.Collator
import java.util.Collections
import java.util.Locale

internal class AddParticipantsPresenter(
    private val mView: ChatListView,
    private val mDialogId: String
) : ChatViewListener {

    /**
     * Holds selected participants still to be added; entries whose jid is already a group member
     * are removed, while loadedParticipants keeps every selected participant.
     */
    private val pendingParticipants = ArrayList<Participant>()
    private val loadedParticipants = ArrayList<Participant>()
    private val contactSelections =  ArrayList<ContactSelection>()
    private val contactCache = ContactCacheImpl.getInstance()
    private val chatManager: ChatManager2 = ChatManager2.getInstance()

    init {
        // Registers this presenter as the view's listener as soon as it is built, so callbacks can
        // arrive before start runs.
        mView.onResult(this)
    }

    override fun onAttach() {
        mView.hideChatList()
        mView.showChats(contactSelections)
    }

    override fun onDetach() {
        // The selected flags on the shared ContactSelection entries are the only input here, so
        // whatever the view toggled before detaching decides who is added.
        val selected = contactSelections.filter { it.selected }
        for (selection in selected.map { it.contact }) {
            val participant = Participant.createParticipant(mDialogId,
                selection.jid, selection.title, selection.displayName
            )
            loadedParticipants.add(participant)
            pendingParticipants.add(participant)
        }

        // Each selected participant is compared by jid with every current member, and matches are
        // dropped from the pending list; a null or empty member list shows the empty state
        // instead.
        chatManager.getParticipants(mDialogId) { participants ->
            if (!participants.isNullOrEmpty()) {
                for (participant in loadedParticipants) {
                    for (loaded in participants) {
                        if (participant.jid == loaded.jid) {
                            //Already in the group
                            pendingParticipants.remove(participant)
                        }
                    }
                }
            } else {
                mView.showChatEmpty()
            }
        }

        //No one new selected
        if (pendingParticipants.isEmpty()) {
            mView.showChatEmpty()
            return
        }

        // If there is no chat for the dialog id or no room for its remote jid, nobody is added and
        // the method falls through to showChatEmpty.
        val chat = chatManager.findChat(mDialogId)
        if (chat != null) {
            val controller = GroupChatManager.getInstance()
            val room = controller.getMultiUserChat(chat.remoteJid.entityBareJid)
            if (room != null) {
                try {
                    // The room update comes first; status reports and onParticipantLoaded run only
                    // if it does not throw.
                    controller.addParticipantsToRoom(room, pendingParticipants)

                    //notify
                    for (participant in pendingParticipants) {
                        chatManager.onParticipantLoaded(participant)
                        ApiManager.getInstance().updateUserMucStatus(
                            RequestUserMucStatus(
                                true,
                                participant.jid.bareJidString,
                                chat.id
                            ), object : ApiManager.GenericCallback {
                                override fun onSuccess() {
                                    Logger.log("updateUserMucStatus: true")
                                }

                                override fun onFailed() {
                                    Logger.log("updateUserMucStatus: failed")
                                }
                            }
                        )
                    }
                } catch (e: SmackException.NotConnectedException) {
                    // A lost connection triggers a connection test and returns before registerRoom
                    // and the notifications, without calling showChatEmpty.
                    e.printStackTrace()
                    ConnectionManager.getInstance().testConnection(true)
                    return
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    return
                }

                // The room is registered under the chat's id only after the participants were
                // added successfully.
                controller.registerRoom(chat.id, room)

                for (participant in pendingParticipants) {
                    // Fills the localized template with the participant's full name, giving one
                    // notification text per added participant.
                    val added = String.format(
                        ApplicationSingleton.instance.getString(R.string.MultiUserChatControllerActionYouAddUser),
                        participant.fullName
                    )
                    // Each notification gets a fresh id, the room's bare jid as its jid and the
                    // synced clock time as a string, then is dispatched and becomes the chat's
                    // last message.
                    val notificationMessage = ChatMessage.createNotificationMessage(
                        UniqueIdGenerator.provider.nextId, chat.id, JidRallavik(room.room.asEntityBareJidString()),
                        added, SyncedClock.getInstance().getCurrentTime().toString()
                    )
                    ChatRepository.getInstance().dispatchMessage(notificationMessage)
                    ChatManager2.getInstance().updateLastMessage(chat, notificationMessage)
                }
            }
        }
        mView.showChatEmpty()
    }

    override fun start() {
        //Load contact list
        contactCache.loadContacts(mDialogId, object : ContactCache.ContactsCallback {
            override fun onContactsLoaded(contacts: ArrayList<Contact2>) {
                showContacts(contacts)
            }

            override fun onDataNotAvailable() {
                mView.showChatList()
            }
        })
    }

    private fun showContacts(contacts: ArrayList<Contact2>) {
        if (!contacts.isNullOrEmpty()) {
            //Sort names ascending order
            Collections.sort(contacts, object : Comparator<Contact2> {
                // A collator for the default locale orders names by that locale's rules instead of
                // by raw character codes.
                private val collator = Collator.getInstance(Locale.getDefault())

                override fun compare(lhs: Contact2?, rhs: Contact2?): Int {
                    return collator.compare(lhs?.displayName, rhs?.displayName)
                }

            })

            // Clearing first means a repeat load replaces the list rather than appending; with no
            // contacts the old list is kept and sent to the view again.
            contactSelections.clear()

            //All are unselected at first
            for (contact in contacts) {
                contactSelections.add(ContactSelection(contact, false))
            }
        }
        mView.updateChats(contactSelections)
    }

    override fun onPositionChanged(position: Int) {
        // A positive position is shown as the title text; zero or a negative value refreshes the
        // list instead.
        if (position > 0) {
            mView.showChatTitle(position.toString())
        } else {
            mView.refreshChats()
        }
    }

    override fun onTextChanged(query: String) {
        // Lowercases and strips characters up to space from both ends, so "  Ann " becomes "ann"
        // and matches the display name "Joanne".
        val text = query.lowercase().trim { it <= ' ' }
        if (text.isNotEmpty()) {
            val filtered = java.util.ArrayList<ContactSelection>()
            for (item in contactSelections) {
                val name = item.contact.displayName.lowercase()
                if (name.contains(text)) {
                    filtered.add(item)
                }
            }

            // With no matches the view only scrolls to the top, and the previously shown list
            // stays on screen.
            if (filtered.isEmpty()) {
                mView.scrollToTop()
            } else {
                mView.hideChatList()
                mView.showChats(filtered)
            }

        } else {
            // An empty or blank query restores the full, unfiltered list.
            mView.hideChatList()
            mView.showChats(contactSelections)
        }
    }
}
