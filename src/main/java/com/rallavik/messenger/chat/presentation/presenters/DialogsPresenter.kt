/*
 * Loads the chat list from ChatManager2, filters it by the current mode, and pushes the result and
 * the count for each category to the view through ChatPresenter2 callbacks. Almost every trigger
 * ends in loadDialogs: EventBus events on the main thread, repository message notices, room
 * callbacks and filter changes. Its callback feeds showDialogs and then showChatList, which caches
 * the shown list for text search. currentChat is set when a chat is chosen or a group join starts,
 * and later clear, delete and room-join actions act on it. Group joins are guarded by processing
 * and retried through JoinRoomTask and hideTyping while retryCount lasts.
 */
package com.rallavik.messenger.chat.presentation.presenters

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ChatStore
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.events.DestroyMessageEvent
import com.rallavik.messenger.chat.events.DialogEvent
import com.rallavik.messenger.chat.events.TypingEvent
import com.rallavik.messenger.chat.events.UpdateMessageEvent
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.ChatMessageView
import com.rallavik.messenger.chatview.ChatPresenter2
import com.rallavik.messenger.contacts.events.UpdateRoster
import com.rallavik.messenger.eventbus.GroupPermissionsChanged
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.util.encoding.unaccent
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.rallavik.messenger.xmpp.xep0045.MucRoomCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smackx.muc.MultiUserChat
import java.util.ArrayList
import java.util.Locale

/**
 * The init block hands this presenter to the view through onResult before the first load, so the
 * view has it before any list callback arrives.
 */
class DialogsPresenter(mDialogsView: ChatPresenter2) : ChatMessageView, MucRoomCallback, ChatRepository.ChatMessageObserver, LifecycleObserver {

    private val view = mDialogsView
    //Mode 1: All; Mode 2: Chats; Mode 3: Groups; Mode 4: Unread
    private var filterMode = 1

    private var currentChat: RallavikChat? = null
    private var roomJid: JidRallavik? = null
    private var multiUserChat: MultiUserChat? = null
    /**
     * Set only by showChatList; reading it in showMessageError before the first load callback
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var currentList: List<RallavikChat>
    /**
     * Blocks a second joinGroupChat until onRoomChanged, onRoomLeft or a failed branch of
     * joinGroupChat clears it.
     */
    private var processing: Boolean = false
    /**
     * hideTyping decrements this once per attempt, and JoinRoomTask retries while it is at least
     * 0. Starting from 5, the attempts run at counts 5 down to 0, so there are six before the task
     * gives up.
     */
    private var retryCount = 5;

    // Enters the group room; on failure retries after a delay until the retry budget is used up
    class JoinRoomTask(private val room: RallavikChat, private val presenter: com.rallavik.messenger.chat.presentation.presenters.DialogsPresenter) : Runnable {
        override fun run() {
            // Reads the MultiUserChat that hideTyping stored just before posting this task; if it
            // is null, nothing runs and no retry is scheduled.
            val mucGroup = presenter.multiUserChat

            if (mucGroup != null) {
                GroupChatManager.instance().enterRoom(room, mucGroup) { iAmIn ->
                    presenter.view.setChatMuted(room, false)
                    if (iAmIn) {
                        presenter.loadDialogs(false)
                    } else {
                        if (presenter.retryCount >= 0) {
                            // Waits two seconds off the main thread, then calls hideTyping on
                            // Main, which posts a new task and spends one retry.
                            GlobalScope.launch {
                                delay(2000)
                                withContext(Dispatchers.Main) { presenter.hideTyping() }
                            }
                        } else {
                            // The budget is spent, so the view is told, and the counter is reset
                            // so the next join starts with a full budget.
                            presenter.view.onViewDestroyed()
                            presenter.retryCount = 5
                        }
                    }
                }
            }
        }
    }

    init {
        view.onResult(this)
        loadDialogs(false)
    }

    override fun showMessages() {
        // Deletes the selected chat: drops the dialog, updates the chat record, leaves its room by
        // bare JID and reloads; it does nothing when no chat is selected.
        currentChat?.let {
            ChatRepository.getInstance().deleteDialog(it)
            ChatManager2.instance().updateChat(it)
            GroupChatManager.instance().leaveRoomByJid(it.remoteJid.bareJidString)
            loadDialogs(false)
        }
    }

    override fun hideMessageProgress() {
        // Stops repository message notices; reload adds the observer back.
        ChatRepository.getInstance().removeObserver(this)
    }

    fun setFilterMode(c : Int) {
        filterMode = c
        loadDialogs(false)
    }

    override fun scrollToLatest() {
        view.onTyping()
    }

    override fun showMessageError(q: String) {

        // The same unaccent, lowercase and trim steps are applied to chat names, so for example "
        // Team " becomes "team" and matches "My TEAM".
        val query = q.unaccent().lowercase(Locale.US).trim { it <= ' ' }

        if (query.isNotEmpty()) {
            val list = ArrayList<RallavikChat>()
            currentList.forEach { chat ->
                if (chat.name.unaccent().lowercase(Locale.US).contains(query, true)) {
                    list.add(chat)
                }
            }

            // With no match, the view shows the same empty state that showChatList uses for an
            // empty list.
            if (list.isEmpty()){
                view.loadNewer()
            } else {
                view.showChatItems(list)
            }
        } else {
            // An empty query restores the cached filtered list.
            view.appendChatItems(currentList)
        }
    }

    override fun showChatInfo(rallavikChat: RallavikChat) {
        this.currentChat = rallavikChat
        // Chat types outside 1 to 4 trigger no view call, but they still become currentChat.
        if (rallavikChat.chatType == 1 || rallavikChat.chatType == 3) {
            view.onSendClicked()
        } else if (rallavikChat.chatType == 2) {
            view.onEmojiClicked()
        } else if (rallavikChat.chatType == 4) {
            view.onBackPressed()
        }
    }

    override fun showMessageProgress() {
        currentChat?.let {
            // Clears the history: removes the messages, nulls the last message and stamps the
            // clear time from SyncedClock, then reloads with a refresh.
            ChatManager2.instance().clearMessages(it)
            ChatManager2.instance().setLastMessage(it, null)
            ChatManager2.instance().setClearedTime(it, SyncedClock.getInstance().getCurrentTime())
            loadDialogs(true)
        }
    }

    fun showNewDialog() {
        view.showNewDialog()
    }

    override fun onMessage(chatMessage: ChatMessage) {
        loadDialogs(false)
    }

    override fun start() {
        // The guard keeps a repeated start from registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The chats fragment's destroy unregisters this presenter (onDestroy below).
        (view as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    fun reload() {
        // Resets to the All mode and re-attaches the repository observer.
        filterMode = 1
        loadDialogs(false)
        ChatRepository.getInstance().addObserver(this)
    }

    override fun showTyping() {
        if (currentChat?.chatType == 1
            || currentChat?.chatType == 3
            || currentChat?.chatType == 4) {
            view.onReconnect()
        } else if (currentChat?.chatType == 2) {
            view.onTypingStopped()
        }
    }

    override fun hideTyping() {
        // When offline, the view gets onRetry and no retry is spent. When online, the room JID
        // comes from currentChat, and the chat stays muted until JoinRoomTask's callback.
        if (ChatUtils.helpers.isNetworkConnected()) {
            currentChat?.let {
                roomJid = JidRallavik(it.remoteJid.entityBareJid)
                roomJid?.let { jid ->
                    multiUserChat = GroupChatManager.instance().getMultiUserChat(jid.entityBareJid)
                    ChatUtils.helpers.getStageQueue().post(JoinRoomTask(it, this))
                    view.setChatMuted(it, true)
                }
            }
            // Decremented even when currentChat is null and nothing was posted.
            retryCount--
        } else {
            view.onRetry()
        }
    }

    /**
     * Roster and dialog events reload with a refresh; the other subscribers below reload from the
     * cache only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updatePhotoOfDialog(event : UpdateRoster) {
        loadDialogs(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateDialog(event : DialogEvent) {
        loadDialogs(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateDialog(event : TypingEvent) {
        // Typing events go straight to the view without a reload.
        view.onTypingEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateLastMessage(event : UpdateMessageEvent) {
        loadDialogs(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMessageStatus(event : DeleteMessages) {
        loadDialogs(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDestroyed(event : DestroyMessageEvent) {
        loadDialogs(false)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupPermissionsChanged(event: GroupPermissionsChanged){
        loadDialogs(false)
    }

    override fun onRoomChanged(rallavikChat: RallavikChat) {
        processing = false
        // Reports currentChat to the view rather than the chat passed in.
        currentChat?.let {
            view.onChatOpened(it)
        }
    }

    override fun updateChatInfo(rallavikChat: RallavikChat) {
        if (rallavikChat.chatType == 4){
            joinGroupChat(rallavikChat)
        } else {
            view.onChatClosed(rallavikChat)
        }
    }

    private fun joinGroupChat(chat: RallavikChat) {
        // Re-entrancy guard, so repeated taps on a group start only one join.
        if (processing) return

        processing = true
        view.setChatMuted(chat, true)

        if (ChatUtils.helpers.isNetworkConnected()) {
            // When preferences are outdated, the view shows the restricted state and no join
            // starts.
            if (GeneralPreferences.isOutdated()) {
                view.showRestricted()
                processing = false
            } else {
                currentChat = chat
                // Participants arrive asynchronously. An empty list ends the attempt; otherwise
                // joinRoom gets this presenter as its callback, and it later answers through
                // onRoomChanged or onRoomLeft.
                ChatManager2.instance().getParticipants(chat.id) { participants: ArrayList<Participant> ->
                    if (participants.isNotEmpty()) {
                        GroupChatManager.instance().joinRoom(chat, participants, this)
                    } else {
                        processing = false
                    }
                }
            }
        } else {
            // When offline, the view is told through onChatPinned and no join is tried.
            view.onChatPinned(chat)
            processing = false
        }
    }

    override fun onRoomLeft() {
        processing = false
        currentChat?.let {
            view.onChatUnpinned(it)
        }
    }

    fun loadDialogs(updatePhoto: Boolean) {
        // A refresh runs before loadChats only when asked; the list itself always comes back
        // through the callback.
        if (updatePhoto) {
            ChatManager2.instance().refreshDialogs()
        }

        ChatManager2.instance().loadChats(object : ChatStore.ChatListCallback {
            override fun onChatsLoaded(rallavikChats: List<RallavikChat>) {
                showDialogs(rallavikChats)
            }
        })
    }

    private fun showDialogs(data : List<RallavikChat>) {
        // Types 2 and 3 count as groups, and type 4 appears only under All. Unread chats overlap
        // the other lists.
        val privateChats = data.filter { it.chatType == 1 }
        val groupChats = data.filter { it.chatType == 2 || it.chatType == 3 }
        val unreadChats = data.filter { it.unreadCount > 0}

        when {
            // A filterMode outside 1 to 4 shows nothing and leaves currentList unchanged.
            filterMode == 1 -> showChatList(data)
            filterMode == 2 -> showChatList(privateChats)
            filterMode == 3 -> showChatList(groupChats)
            filterMode == 4 -> showChatList(unreadChats)
        }

        // All four counts are reported whatever the mode, so the view can label every filter.
        view.onLayoutChanged(data.size, privateChats.size, groupChats.size, unreadChats.size)

        val hasPrivate = data.any { it.chatType == 1}
        val hasGroup = data.any { it.chatType == 2 || it.chatType == 3}

        // setLoading is true only when both private and group chats exist; for example, three
        // private chats and no groups give false.
        if (hasGroup && hasPrivate) {
            view.setLoading(true)
        } else {
            view.setLoading(false)
        }
    }

    private fun showChatList(list: List<RallavikChat>) {
        // Cached so that search filters within the current mode, not within all chats.
        currentList = list
        if (list.isEmpty()){
            view.loadNewer()
        } else {
            view.appendChatItems(list)
        }
    }
}
