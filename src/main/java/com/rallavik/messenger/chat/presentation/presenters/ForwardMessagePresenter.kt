/*
 * Lets the user forward a set of messages to a chosen chat, and builds the list of contacts and
 * chats to choose from. forwardMessages subscribes to each message id. Messages that canForwardTo
 * rejects add their text to cancelledLabels, and accepted ones are copied as new own messages of
 * the target chat and sent off the calling thread. Subscription callbacks and send callbacks both
 * lock on the presenter because they share the locals cantForwardSome and cancelledLabels.
 * loadForwardList (on ON_START) and searchContacts both load the roster first, then the chat list,
 * and hand one ForwardList to the view.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.cache.ChatManager
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ChatStore
import com.rallavik.messenger.chat.model.ForwardList
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.chat.callbacks.ForwardListener
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.rallavik.messenger.xmpp.XmppRosterManager
import org.jetbrains.anko.doAsync
import java.util.Locale
import java.util.stream.Collectors

class ForwardMessagePresenter : BasePresenter<ForwardListener>(), LifecycleObserver {

    /**
     * Every callback started by one call shares cantForwardSome and cancelledLabels. The "last id"
     * checks compare each id's position in ids with ids.size - 1, not the order in which callbacks
     * arrive.
     */
    fun forwardMessages(rallavikChat: RallavikChat, ids: ArrayList<String>) {
        var cantForwardSome = false
        var cancelledLabels = ArrayList<String>()
        ids.forEachIndexed { index, id ->
            ChatRepository.getInstance().subscribeToMessage(id) { chatMessage ->
                synchronized(this) {
                    if (chatMessage != null) {
                        val canForward = chatMessage.canForwardTo(rallavikChat)
                        cantForwardSome = cantForwardSome || canForward
                        if (!canForward) {
                            // Messages that can't be forwarded are reported once the last id is handled
                            cancelledLabels.add(chatMessage.message)
                            // With three ids, the report here fires only if the message at index 2
                            // is rejected. If index 2 is accepted, labels are reported only from
                            // onSuccess.
                            if (index == ids.size - 1) {
                                // On API 24 and up, duplicate texts are dropped and first-seen
                                // order is kept, so ["hi", "hi", "ok"] becomes ["hi", "ok"]. Below
                                // that, the list goes to the view unchanged, duplicates included.
                                cancelledLabels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    cancelledLabels.stream().distinct().collect(Collectors.toList()) as ArrayList<String>
                                else
                                    cancelledLabels
                                view?.onRecipientsChosen(cancelledLabels, rallavikChat)
                            }
                        } else {
                            // A new own message of the chosen chat, with its own id (and a copy of the
                            // attachment). Sending runs on a background thread, so onSuccess is not
                            // called under the subscription lock.
                            val now = SyncedClock.getInstance().getCurrentTime().toString()
                            // The copy gets a fresh id, the target chat's dialog and jids, and
                            // synced-clock time for both dates. Its reply link is cleared. Of the
                            // original status only bit 0x20 survives, ORed onto 2: status 0x23
                            // gives 0x22, and status 5 gives 2.
                            val forwarded = chatMessage.copy(id = UniqueIdGenerator.generateId(), dialogId = rallavikChat.id,
                                    remoteJid = rallavikChat.remoteJid, messageOwner = rallavikChat.localJid, date = now, creationDate = now,
                                    isMine = true, senderName = SessionManager.getInstance().displayName, status = 2 or (chatMessage.status and 0x20),
                                    selfDestruction = rallavikChat.selfDestructionConfig(), replyToMessageId = "")
                            // The attachment is stored again under the copy's id and the target
                            // dialog, so the copy has its own attachment record. When the callback
                            // gets null, nothing is added.
                            chatMessage.getAttachment { it?.let { ChatRepository.getInstance().addAttachment(it.copy(messageId = forwarded.id, dialogId = rallavikChat.id)) } }
                            doAsync {
                                MessageSender.getInstance().send(rallavikChat, forwarded, object : MessageSender.SendCallback {
                                    override fun onSuccess() {
                                        // This names the presenter explicitly, because a plain
                                        // this here would be the SendCallback object and would not
                                        // share the lock.
                                        synchronized(this@ForwardMessagePresenter) {
                                        // With two or more collected labels, the view is told
                                        // again after each successful send. Otherwise the chat
                                        // opens only when the send for the last id succeeds and
                                        // cantForwardSome is set.
                                        if (cancelledLabels.size > 1) {
                                            cancelledLabels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                cancelledLabels.stream().distinct().collect(Collectors.toList()) as ArrayList<String>
                                            else
                                                cancelledLabels
                                            view?.onRecipientsChosen(cancelledLabels, rallavikChat)
                                        } else if (cantForwardSome && index == ids.size - 1) {
                                            showChat(rallavikChat)
                                        }
                                        }
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every ON_START, so the list is rebuilt each time the screen starts again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun loadForwardList() {
        XmppRosterManager.getInstance().loadRoster { contacts ->
            ChatManager.getInstance().loadChatList(object : ChatStore.ChatListCallback {
                override fun onChatsLoaded(chats: List<RallavikChat>) {
                    // chats.sorted() uses RallavikChat's natural ordering. Contacts are passed in
                    // roster order.
                    view?.onForward(
                        ForwardList(contacts,
                            chats.sorted()))
                }
            })
        }
    }

    fun showChat(rallavikChat: RallavikChat) {
        view?.onChatSelected(rallavikChat)
    }

    /**
     * The query is lowercased with the default locale and trimmed of every char up to ' ', so "
     * Ann\n" becomes "ann". Matching is then a case-insensitive substring test on contact
     * displayName and chat name.
     */
    fun searchContacts(query: String) {
        val finalQuery = query.lowercase(Locale.getDefault()).trim { it <= ' ' }
        // These empty lists are replaced inside the callbacks. The view gets results only from
        // onChatsLoaded, after the roster has already been filtered.
        var contacts: List<ContactModel> = ArrayList()
        var chats: List<RallavikChat> = ArrayList()
        XmppRosterManager.getInstance().loadRoster { rosterContacts ->
            // An empty query keeps every contact and chat
            contacts = if (finalQuery.isNotEmpty())
                rosterContacts.filter { contact ->
                    contact.displayName.lowercase(Locale.getDefault())
                        .contains(finalQuery)
                }
            else
                rosterContacts
            ChatManager.getInstance().loadChatList(object : ChatStore.ChatListCallback {
                override fun onChatsLoaded(chatList: List<RallavikChat>) {
                    chats = if (finalQuery.isNotEmpty())
                        chatList.filter { chat ->
                            chat.name.lowercase(Locale.getDefault())
                                .contains(finalQuery)
                        }
                    else
                        chatList
                    // The normalized query, not the raw one, goes to the view together with the
                    // results.
                    view?.onForwardWithNote(ForwardList(contacts, chats), finalQuery)
                }
            })
        }
    }
}
