/*
 * Drives the chat details screen for one remote address: loadChat finds or creates the chat, loads
 * the contact and builds a ProfileViewModel header, which it hands to the attached ChatInputView.
 * The chat and header fields are shared by all methods, and the methods that read chat do nothing
 * until loadChat has set it. The media count in the header comes from countMediaMessages, which
 * reads the chat's image and video messages from the message repository.
 */
package com.rallavik.messenger.chat.presentation.presenters

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.call.notification.CallCountHelper
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.ChatInputView
import com.rallavik.messenger.chatview.ProfileViewModel
import com.rallavik.messenger.contacts.model.Contact2 as Contact
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik

class ChatDetailsPresenter(private val jid: String,
                           private val dialogsRepository: ChatManager2,
                           private val sessionManager: SessionManager,
                           private val messagesRepository: ChatRepository) : BasePresenter<ChatInputView>() {

    /**
     * Set only by loadChat, and stays null when no chat exists and there is no account jid to
     * create one.
     */
    private var chat: RallavikChat? = null
    /**
     * Built in the contact callbacks; the branch for loads after the first sends this cached value
     * to the view again.
     */
    private var header: ProfileViewModel? = null
    private var firstLoad = true


    /**
     * Counts the chat's multimedia messages that do not self-destruct and whose status has bit
     * 0x20 set; e.g. status 0x21 with selfDestruction 0 counts, status 0x01 does not, and a null
     * chat gives 0.
     */
    private fun countMediaMessages(): Int {

        val messages = ArrayList<ChatMessage>()

        if (chat != null) {
            val chatMessages = messagesRepository.getImageAndVideoMessages(chat!!.id) as ArrayList<ChatMessage>

            for (message in chatMessages) {
                var isPlainText = true
                if ((message.status and 0x20) == 32) {
                    isPlainText = false
                }

                if (message.isMultimediaMessage() && message.selfDestruction <= 0 && !isPlainText) {
                    messages.add(message)
                }
            }
        }

        return messages.size
    }

    fun showProfile() {
        view?.appendInputText(jid)
    }


    /** Loads the notifications privacy mode for [jid] and passes it to the view. */
    fun loadPrivacy() {
        val remote = JidRallavik(jid)
        // Any mode other than 1 or 2, e.g. 5, becomes 0, and the view receives the result inside
        // the callback.
        CallCountHelper.fetchCount(remote) { mode ->
            val notificationsPrivacy = when (mode) {
                1 -> 1
                2 -> 2
                else -> 0
            }
            view?.setInputMode(notificationsPrivacy)
        }
    }

    fun openMediaGallery() {
        if (chat != null) {
            view?.setInputText(chat!!.id)
        }
    }

    fun startConversation() {
        if (chat != null) {
            // Clears the input only when the cached session state is below 3 and the chat does not
            // self-destruct; e.g. state 2 with selfDestruction 0 clears, while state 2 with
            // selfDestruction 10, or state 3, shows the remote presence.
            if (sessionManager.cachedState < 3 && chat!!.selfDestruction <= 0) {
                view?.clearInput()
            } else {
                view?.showInputPresence(chat!!.remoteJid)
            }
        }
    }

    fun loadChat() {
        if (firstLoad) {
            val remoteJID = JidRallavik(jid)
            val dialog = dialogsRepository.getChat(remoteJID)

            // An existing chat for the address is used first; otherwise one is created under the
            // signed-in account's jid.
            if (dialog != null) {
                chat = dialog
            } else {
                val account = sessionManager.account
                val accountJid = account?.jid
                if (accountJid != null) {
                    chat = dialogsRepository
                            .createChat(accountJid, remoteJID)
                }
            }

            // Starts at 1 and is overwritten by the mapped mode in the callback; the value it
            // holds when the next line runs goes onto the chat, and both contact callbacks read
            // this same variable for the header.
            var privacyMode = 1
            val remote = JidRallavik(jid)
            CallCountHelper.fetchCount(remote) { mode ->
                privacyMode = when (mode) {
                    1 -> 1
                    2 -> 2
                    else -> 0
                }
            }
            chat?.notificationsPrivacy = privacyMode

            ContactCacheImpl.getInstance().loadContact(jid, object : ContactCache.ContactCallback {
                override fun onContactLoaded(contact: Contact) {
                    // An empty phone, or one starting with 0, gets the localized not-available
                    // text in mobilePhone; an empty email gets the same text in emailAddress.
                    if (contact.phone.isEmpty() || contact.phone.startsWith("0")) {
                        contact.mobilePhone = ApplicationSingleton.instance
                                .getString(R.string.notAvailable)
                    }

                    if (contact.email.isEmpty()) {
                        contact.emailAddress = ApplicationSingleton.instance
                                .getString(R.string.notAvailable)
                    }

                    val messageCount = countMediaMessages()


                    val lastSeen = ConnectionManager.instance
                            .getLastActivityOfUser(remoteJID.entityBareJid.asUnescapedString())

                    val lastSeenValue = ChatUtils.helpers.formatLastSeen(lastSeen)

                    // A null chat passes -1 as the self-destruction value.
                    header = ProfileViewModel(contact.displayName, contact.avatar,
                            contact.phone, contact.email,
                            messageCount, privacyMode, chat?.selfDestruction?:-1, lastSeenValue)


                    if (header != null) {
                        view?.setInputListener(header!!)
                    }

                }

                // Without a contact, the header falls back to the chat's name and photo with
                // not-available text for phone and email; if the chat or its name is null, no
                // header is built and the view receives nothing.
                override fun onDataNotAvailable() {
                    val mediaMessages = countMediaMessages()


                    val lastSeen = ConnectionManager.instance
                            .getLastActivityOfUser(remoteJID.entityBareJid.asUnescapedString())
                    val lastSeenValue = ChatUtils.helpers.formatLastSeen(lastSeen)

                    header = chat?.name?.let {
                        ProfileViewModel(it, chat?.photo,
                                ApplicationSingleton.instance
                                        .getString(R.string.notAvailable),
                                ApplicationSingleton.instance
                                        .getString(R.string.notAvailable),
                                mediaMessages,
                                privacyMode, chat?.selfDestruction?:-1, lastSeenValue)
                    }

                    if (header != null) {
                        view?.setInputListener(header!!)
                    }
                }
            })

        } else {
            // Skips all loading and resends the cached header, if one exists.
            if (header != null) {

                view?.setInputListener(header!!)
            }
        }

    }

    /**
     * Rebinds the chat set by loadChat to the view, and does nothing while chat is null.
     */
    fun onChatChanged(jid: JidRallavik) {
        if (chat != null) {
            view?.bindChat(chat!!)
        }
    }


    fun onDetach() {
    }

}
