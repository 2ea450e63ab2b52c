/*
 * Connects a chat screen's view to the chat and message repositories and to the XMPP sending
 * layer. Pages of messages are loaded into an in-memory list of view models. The presenter tracks
 * the selected messages, the audio message being played, the reply target and whether the list is
 * scrolled to the bottom. User actions become calls on the view or on MessageSender,
 * GroupChatManager, the encryption helpers and UploadManager. New messages arrive through the
 * ChatMessageObserver callback, which is registered for the chat's JID on ON_CREATE and removed on
 * ON_DESTROY. Throughout, chatType 1 selects one-to-one calls on MessageSender and other types
 * usually select room calls on GroupChatManager.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.android.libraries.places.api.model.Place
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.cache.ContactCacheImpl as ContactsRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.ChatBaseView as ChatContract
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chatview.MessageViewModel
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.util.encoding.toHex
import com.rallavik.messenger.eventbus.OnDownloadMediaResult
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.call.notification.CallCountHelper
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.utils.ChatUtils as FileUtils
import com.rallavik.messenger.utils.BackupUtils as HashUtils
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.utils.VideoSender
import com.rallavik.messenger.voip.webrtc.CallState as CallManager
import com.rallavik.messenger.voip.utils.NotificationIconMode
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import com.google.common.net.MediaType
import app.media.model.MediaItem

/**
 * Presenter for one chat; it must be added as a lifecycle observer so its JID subscription is made
 * and released, and it hands itself to the view as soon as it is built.
 */
class ChatPresenter(rallavikChat: RallavikChat, private val mDialogsRepository: ChatManager2, view: ChatView?) :
    ChatContract, LifecycleObserver, ChatRepository.ChatMessageObserver {
    /**
     * Replaced by the repository's stored copy in start() and reloadChat(), or by a newly created
     * chat when none is stored; every chatType, id and JID check reads whichever instance is
     * current.
     */
    private var mChat: RallavikChat = rallavikChat
    /**
     * Becomes null after detachView(); every view call goes through ?. so callbacks arriving while
     * detached do nothing.
     */
    var mView: ChatView? = view
        private set
    /**
     * Selected messages keyed by id; LinkedHashMap keeps selection order, so keys.first() is the
     * earliest selected message. sendReadReceipts also treats this map as the batch to
     * acknowledge.
     */
    private var mPendingMessages: MutableMap<String, ChatMessage> = LinkedHashMap()
    /**
     * Loaded view models, oldest first; loadMoreMessages prepends older pages at index 0 and reads
     * its paging cursor from index 1.
     */
    private var messages: ArrayList<MessageViewModel> = ArrayList()
    /**
     * Set once a fetched page holds fewer than 50 messages; no method here sets it back to false,
     * so loadMoreMessages stops fetching for the rest of this presenter's life.
     */
    private var noMoreMessages = false
    /**
     * True between onAttach and onDetach; incoming messages are only marked read automatically
     * while this is set.
     */
    private var isVisible = false
    /**
     * The audio message currently loaded for playback; playing says whether it is running or
     * paused.
     */
    private var playingMessage: ChatMessage? = null
    /**
     * Ensures the "today" label is inserted at most once per presenter.
     */
    private var hasHeader = false
    /**
     * Set by scheduleRestorePresence and cleared by restorePresence, so only one delayed restore
     * is pending at a time.
     */
    private var leaving = false
    private var playing = false
    /**
     * Timestamp string used as the cursor when fetching messages; reset to the synced current time
     * before each full fetch.
     */
    private var syncId: String = SyncedClock.getInstance().getCurrentTime().toString()
    /**
     * Set while the self-destruction configuration overlay is open (onSelfDestructConfigChanged)
     * and cleared by onOverlayClosed; while set, restorePresence sends nothing.
     */
    private var paused = false
    private var hasSelfDestructMessages = false
    /**
     * Starts true; updated only by onScrollChanged and read when new or loaded messages decide
     * whether to scroll the view.
     */
    private var isAtBottom = true
    private var replyTarget: ChatMessage? = null
    private var firstLoad = true
    /**
     * showLoadedMessages ignores non-reload results only when this equals 0.
     */
    private var pageIndex = -1

    init {
        // Gives the view a reference to this presenter so it can forward user actions.
        mView?.onResult(this)
    }

    private fun subscribeToPresence() {
        // Called from onAttach so presence updates for the remote JID are requested whenever the
        // screen becomes visible.
        MessageSender.getInstance().subscribePresence(mChat.remoteJid)
    }

    fun refreshChatHeader() {
        mView?.showTyping()
    }

    fun showChatDetails() {
        mView?.muteChat(mChat)
    }

    fun showNotificationSettings() {
        // Passes the chat's stored notification privacy value together with the remote JID the
        // dialog should apply to.
        mView?.showNotificationDialog(mChat.notificationsPrivacy, mChat.remoteJid)
    }

    fun showContactInfo() {
        mView?.openSelfDestruction(mChat.remoteJid)
    }

    fun clearMessages() {
        // clearMessages and markChatOpened write the same repository flag, false here and true
        // there.
        mDialogsRepository.setChatFlag(mChat, false)
    }

    /**
     * Sets paused before calling stopSelfDestructTimer, because that method acts only while paused
     * is true and leaving is false; the view reaction then depends on whether the configured value
     * equals 604801.
     */
    fun onSelfDestructConfigChanged() {
        paused = true
        stopSelfDestructTimer()
        if (mChat.selfDestructionConfig() == 604801) mView?.dismissDialog()
        else mView?.showAttachments()
    }

    fun showMessageList(chatMessage: ChatMessage) {
        val ids: ArrayList<String> = ArrayList()
        ids.add(chatMessage.id)
        mView?.showSuggestions(mChat.id, ids)
    }

    fun onMessageTapped(chatMessage: ChatMessage) {
        // Notification messages carry no user content, so tapping them does nothing.
        if (chatMessage.isNotificationMessage()) return
        mView?.scrollToMessage(chatMessage)
    }

    fun onSenderClicked(chatMessage: ChatMessage) {
        // Only senders present in the local contact store can be selected from their name.
        if (ChatDatabase.getContactStore().getContact(chatMessage.messageOwner.bareJidString) != null) {
            mView?.selectMessage(chatMessage)
        }
    }

    fun markChatOpened() {
        mDialogsRepository.setChatFlag(mChat, true)
    }

    /**
     * Runs when the screen goes away. One-to-one chats get a delivered marker, the unread marker
     * rows for this chat are deleted and the current chat is cleared. Audio that is playing is
     * stopped and the view is told through copyMessage, so no message stays flagged as playing.
     */
    fun onDetach() {
        isVisible = false
        if (mChat.chatType == 1) MessageSender.getInstance().markAsDelivered(mChat.remoteJid)
        ChatDatabase.getMessageDatabase().deleteUnreadMessages(mChat.id)
        ApplicationSingleton.setCurrentChat(null)
        if (playing) {
            if (playingMessage != null) {
                playing = false
                playingMessage!!.isPlaying = playing
                mView?.copyMessage(playingMessage!!)
            }
            playingMessage = null
        }
    }

    /**
     * Toggles the message in the selection: a non-null result from remove means it was selected
     * and is now dropped, otherwise it is added. Example: select A, then B, and the size is 2; tap
     * A again, A is removed and the size is 1, so setOnline(false) is not called until B is also
     * removed.
     */
    fun onMessageSelected(message: ChatMessage) {
        if (message.isNotificationMessage()) return
        val removed: ChatMessage? = mPendingMessages.remove(message.id)
        if (removed == null) {
            mPendingMessages[message.id] = message
            if (!message.isCompressing()) mView?.setOnline(true)
        } else if (mPendingMessages.isEmpty()) {
            mView?.setOnline(false)
        }
        // Stays true with an empty selection and turns false as soon as any selected message has
        // selfDestruction above 0.
        var hasTransientMessages = true
        for ((_, value) in mPendingMessages) {
            if (value.selfDestruction > 0) hasTransientMessages = false
        }
        var canDelete = false
        // Deleting is offered only when exactly one message is selected and it was sent by this
        // user.
        if (!mPendingMessages.isEmpty() && mPendingMessages.size == 1) {
            val message1: ChatMessage? = mPendingMessages[mPendingMessages.keys.first()]
            canDelete = if (message1 != null) message1.isMine else false
        }
        // Derived from the message just tapped, not from the whole selection.
        val doNotShowEmoji = !message.isCompressing()
        mView?.updateToolbar(hasTransientMessages, canDelete, doNotShowEmoji, mPendingMessages.size)
    }

    fun onAttach() {
        // Marks the chat as the one on screen so its notifications can be cleared and suppressed,
        // then subscribes to the remote presence.
        isVisible = true
        ApplicationSingleton.setCurrentChat(mChat)
        NotificationHelper.clearMessageNotification()
        subscribeToPresence()
    }

    /**
     * Work runs on an Anko background thread, and view updates are posted back through uiThread.
     * Text and contact messages are marked read first. Below the 604801 threshold, a read ack is
     * sent for "text" messages, bit 0x200 is OR-ed into the status so other bits survive, and the
     * message is saved and redrawn. Otherwise the selection is emptied and the message is removed
     * from the view.
     */
    fun onMessageSent(message: ChatMessage) {
        doAsync {
            if (message.isTextMessage() || message.isContactMessage()) {
                MessageSender.getInstance().markAsRead(message)
            }
            if (message.selfDestruction < 604801) {
                if (message.messageType == "text") MessageSender.getInstance().sendReadAck(message)
                message.status = message.status or 0x200
                mDialogsRepository.saveMessage(message)
                uiThread {
                    mView?.updateMessage(message)
                    mView?.markMessageRead(message)
                }
            } else {
                if (!mPendingMessages.isEmpty()) clearSelection()
                uiThread { mView?.removeMessage(message) }
            }
        }
    }

    /**
     * Paired with onEnterForeground: the observer for this chat's JID exists from ON_CREATE to
     * ON_DESTROY of the lifecycle this presenter observes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onEnterBackground() {
        ChatRepository.getInstance().removeJidObserver(mChat.remoteJid)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onEnterForeground() {
        ChatRepository.getInstance().addJidObserver(mChat.remoteJid, this)
    }

    /**
     * Hands the ids of every selected message, in selection order, to the view; the selection map
     * itself is left unchanged.
     */
    fun hideOverlay() {
        val messages: ArrayList<String> = ArrayList()
        for (m in mPendingMessages.values) {
            messages.add(m.id)
        }
        mView?.setOnline(false)
        mView?.showSuggestions(mChat.id, messages)
    }

    fun highlightFirstPending() {
        // Uses the earliest selected message, per the map's insertion order.
        if (!mPendingMessages.isEmpty()) {
            val message: ChatMessage? = mPendingMessages[mPendingMessages.keys.first()]
            if (message != null) {
                mView?.setOnline(false)
                mView?.setSubtitle(message.id)
            }
        }
    }

    /**
     * Clears leaving unconditionally so a later scheduleRestorePresence can run again, even when
     * paused blocks the presence send. chatType 1 re-announces presence to the contact; any other
     * type reconnects the room.
     */
    fun restorePresence() {
        leaving = false
        if (!paused) {
            if (mChat.chatType == 1) {
                MessageSender.getInstance().sendPresence(mChat.remoteJid.entityBareJid)
            } else GroupChatManager.getInstance().reconnectRoom(mChat.remoteJid.entityBareJid)
        }
    }

    fun onSelfDestructClicked() {
        // onSelfDestructClicked and onRecordButtonClicked both divert to showEmptyState when the
        // chat has a self-destruction time above 0.
        if (mChat.selfDestruction > 0) mView?.showEmptyState()
        else mView?.clearInput()
    }

    /**
     * Prefers the stored chat: group chats are persisted through GroupChatManager, and isNewDialog
     * is cleared so the send methods do not save the chat again. markChatAsRead must come before
     * loadInitialMessages, because that call sets firstLoad to false; the forced load also resets
     * the unread count. Without a stored chat, the contact is loaded and a chat from the account
     * JID to the remote JID is created.
     */
    override fun start() {
        val chat: RallavikChat? = mDialogsRepository.getChat(mChat.remoteJid)
        if (chat != null) {
            if (chat.chatType == 2) GroupChatManager.getInstance().persistChat(chat)
            chat.isNewDialog = false
            mChat = chat
            mView?.renameChat(chat)
            if (firstLoad) MessageSender.getInstance().markChatAsRead(chat)
            loadInitialMessages(true)
            mDialogsRepository.updateUnreadCount(chat, 0)
            ApplicationSingleton.setCurrentChat(chat)
        } else {
            ChatDatabase.getContactStore().loadContact(
                mChat.remoteJid.bareJidString,
                object : ContactCache.ContactCallback {
                    override fun onContactLoaded(contact: ContactModel) {
                        val account = SessionManager.getInstance().account
                        if (account != null) {
                            val from: JidRallavik? = account.jid
                            if (from != null) {
                                mChat = mDialogsRepository.createChat(from, mChat.remoteJid)
                                mView?.renameChat(mChat)
                            }
                        }
                        // Runs whether or not an account JID was available to create the chat.
                        mView?.setMuted(false)
                    }

                    override fun onDataNotAvailable() {
                        mView?.scrollToEnd()
                    }
                })
        }
        // Shows the call banner for the chat of the ongoing call. callState 2, 3 and 4 pass true
        // to setChatState and any other state passes false; nothing is shown when no chat matches
        // the call chat id.
        val callChat: RallavikChat? = ChatManager2.getInstance().findChat(ApplicationSingleton.callChatId)
        if (callChat != null) {
            if (ApplicationSingleton.callState != 2 && ApplicationSingleton.callState != 3 && ApplicationSingleton.callState != 4) {
                mView?.setChatState(false, callChat, CallManager.getInstance().isOutgoing)
            } else mView?.setChatState(true, callChat, CallManager.getInstance().isOutgoing)
        }
    }

    fun onRecordButtonClicked() {
        if (mChat.selfDestruction > 0) mView?.showEmptyState()
        else mView?.stopRecording()
    }

    fun showDeleteDialog() {
        // Empties the selection and resets the online flag before the view is updated.
        if (!mPendingMessages.isEmpty()) clearPendingMessages()
        // The second argument is true only when the chat's self-destruction value equals 604801
        // exactly.
        mView?.setStatus(mChat.name, mChat.selfDestruction == 604801)
    }

    fun showCallButton() {
        mView?.showTitle(mChat.name, SessionManager.getInstance().cachedState >= 9, false)
    }

    /**
     * Computes the same icon mode as updateMuteIcon. Example: chatType 1 with cachedState 5 and
     * callState 1 gives ENABLE_ICON, cachedState 4 gives DISABLE_ICON, and chatType 2 gives
     * HIDE_ICON. The muted flag comes from the stored chat, or from the chat settings for the bare
     * JID when no chat is stored.
     */
    fun refreshNotificationIcon() {
        val position: NotificationIconMode
        val chat: RallavikChat? = mDialogsRepository.getChat(mChat.remoteJid)
        position = if (mChat.chatType == 1) if (SessionManager.getInstance().cachedState >= 5 && ApplicationSingleton.callState == 1) NotificationIconMode.ENABLE_ICON else NotificationIconMode.DISABLE_ICON
        else NotificationIconMode.HIDE_ICON
        if (chat != null) mView?.updateCallMenuIcons(chat.isMuted, hasSelfDestructMessages, position)
        else {
            val settings = mDialogsRepository.getChatSettings(mChat.remoteJid.bareJidString)
            mView?.updateCallMenuIcons(settings.isMuted(), hasSelfDestructMessages, position)
        }
    }

    /**
     * Acts only when the chat has a self-destruction time above 0; chat types other than 1 and 2
     * do nothing.
     */
    fun restartSelfDestruct() {
        if (mChat.selfDestruction > 0) {
            if (mChat.chatType == 1) {
                MessageSender.getInstance().sendSelfDestruct(mChat)
            } else if (mChat.chatType == 2) {
                GroupChatManager.getInstance().deleteChatMessages(mChat)
            }
        }
    }

    fun stopSelfDestructTimer() {
        // Runs only while paused and no delayed restore is pending; one-to-one chats drop the
        // presence subscription and other types leave the room.
        if (!leaving && paused) {
            if (mChat.chatType == 1) MessageSender.getInstance()
                .unsubscribePresence(mChat.remoteJid)
            else GroupChatManager.getInstance().leaveRoom(mChat.remoteJid.entityBareJid)
        }
    }

    fun scheduleRestorePresence() {
        // leaving makes repeated calls within the delay window no-ops. The coroutine runs on
        // GlobalScope's default dispatcher, and after 5000 ms restorePresence clears leaving
        // again.
        if (!leaving) {
            if (mChat.chatType == 1) MessageSender.getInstance()
                .requestPresence(mChat.remoteJid)
            else GroupChatManager.getInstance().joinRoom(mChat.remoteJid.entityBareJid)
            leaving = true
            GlobalScope.launch {
                delay(5000)
                restorePresence()
            }
        }
    }

    /**
     * The repository lookup, the replacement of mChat and the view calls for types 2 and 3 all
     * happen on the doAsync background thread.
     */
    fun reloadChat() {
        doAsync {
            val chat: RallavikChat? = mDialogsRepository.getChat(mChat.remoteJid)
            if (chat != null) {
                mChat = chat
                if (mChat.chatType == 2) {
                    mView?.showLoadingMore()
                } else if (mChat.chatType == 3) mView?.hideProgress()
            }
        }
    }

    fun onMessageStopped(message: ChatMessage) {
        // Resets the flag on the message passed in rather than on playingMessage; nothing changes
        // when no message is loaded for playback.
        if (playingMessage != null) {
            playing = false
            message.isPlaying = playing
            playingMessage = null
        }
    }

    /**
     * Dispatches on messageType, and types not listed are ignored. For "file", a PDF goes to the
     * view with the stored path and key as they are. Sheet, legacy Excel, document and
     * presentation attachments are first decrypted fully into memory and written to a new document
     * file, which then goes to previewFile, previewFile, showFile or sendFile. Other content types
     * do nothing.
     */
    fun onMessageClicked(message: ChatMessage) {
        when (message.messageType) {
            "file" -> message.getAttachment { attachment ->
                if (attachment != null) {
                    if (attachment.contentType == MediaType.PDF.toString()) {
                        mView?.showDialog(attachment.localPath, attachment.key)
                    } else if (attachment.contentType == MediaType.OOXML_SHEET.toString()) {
                        val file: File = FileUtils.createDocumentFile("")
                        val fileContent: ByteArray = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
                        FileOutputStream(file.absolutePath).use {
                            it.write(fileContent)
                            it.close()
                        }
                        mView?.previewFile(file)
                    } else if (attachment.contentType == "application/vnd.ms-excel") {
                        val file: File = FileUtils.createDocumentFile("")
                        val fileContent: ByteArray = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
                        FileOutputStream(file.absolutePath).use {
                            it.write(fileContent)
                            it.close()
                        }
                        mView?.previewFile(file)
                    } else if (attachment.contentType == MediaType.OOXML_DOCUMENT.toString()) {
                        val file: File = FileUtils.createDocumentFile("")
                        val fileContent: ByteArray = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
                        FileOutputStream(file.absolutePath).use {
                            it.write(fileContent)
                            it.close()
                        }
                        mView?.showFile(file)
                    } else if (attachment.contentType == MediaType.OOXML_PRESENTATION.toString()) {
                        val file: File = FileUtils.createDocumentFile("")
                        val fileContent: ByteArray = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
                        FileOutputStream(file.absolutePath).use {
                            it.write(fileContent)
                            it.close()
                        }
                        mView?.sendFile(file)
                    }
                }
            }
            "image" -> if (!message.isMine && !message.isDownloaded()) downloadMessageMedia(
                message
            ) else if (!message.isMine && message.selfDestruction > 0 && message.selfDestruction < 604801)
                mView?.editMessage(message)
            else mView?.pinMessage(message)
            "video" -> if (!message.isMine && !message.isDownloaded()) downloadMessageMedia(
                message
            ) else if (!message.isMine && message.selfDestruction > 0 && message.selfDestruction < 604801)
                mView?.editMessage(message)
            else mView?.showFullScreenVideo(message)
            "contact" -> mView?.showMessageMenu(message)
            "location" -> if (!message.isMine && message.selfDestruction > 0 && message.selfDestruction < 604801)
                mView?.editMessage(message)
            else mView?.forwardMessage(message)
        }
    }

    /**
     * Three cases. Same message as loaded: pausing calls copyMessage and resuming calls
     * highlightMessage. Different message: the old one is stopped through showMessage and the new
     * one started through shareMessage. Nothing loaded: the new one starts. Example: A plays, tap
     * B, A stops and B starts without a read ack.
     */
    fun togglePlayback(chatMessage: ChatMessage) {
        if (playingMessage != null) {
            if (playingMessage == chatMessage) {
                if (playing) {
                    if (playingMessage != null) {
                        playing = false
                        playingMessage!!.isPlaying = playing
                        mView?.copyMessage(playingMessage!!)
                    }
                } else {
                    if (playingMessage != null) {
                        playing = true
                        playingMessage!!.isPlaying = playing
                        mView?.highlightMessage(playingMessage!!)
                    }
                }
            } else {
                if (playingMessage != null) {
                    playing = false
                    playingMessage!!.isPlaying = playing
                    mView?.showMessage(playingMessage!!)
                }
                playingMessage = chatMessage
                if (playingMessage != null) {
                    playing = true
                    playingMessage!!.isPlaying = playing
                    mView?.shareMessage(playingMessage!!)
                }
            }
        } else {
            playingMessage = chatMessage
            if (playingMessage != null) {
                playing = true
                playingMessage!!.isPlaying = playing
                mView?.shareMessage(playingMessage!!)
                // Only the first-start path marks incoming timed audio (selfDestruction above 0
                // and below 604801) as read and sends a read ack.
                if (!playingMessage!!.isMine && playingMessage!!.selfDestruction > 0 && playingMessage!!.selfDestruction < 604801) {
                    MessageSender.getInstance().markAsRead(playingMessage!!)
                    MessageSender.getInstance().sendReadAck(playingMessage!!)
                }
            }
        }
    }

    fun hideAttachmentsMenu() {
        mView?.hideAttachments()
    }

    /**
     * If the deleted message is loaded for playback, the view is told and the reference is
     * dropped. A selected message is removed from the selection and the remaining count is
     * reported; removing the last one calls clearPendingMessages so the online flag is reset.
     */
    fun onMessageDeleted(id: String) {
        if (playingMessage != null && playingMessage!!.id == id) {
            mView?.showMessage(playingMessage!!)
            playingMessage = null
        }
        if (!mPendingMessages.isEmpty()) {
            mPendingMessages.remove(id)
            mView?.setUnreadCount(mPendingMessages.size)
            if (mPendingMessages.isEmpty()) clearPendingMessages()
        }
    }

    fun onMediaDownloaded(onDownloadMediaResult: OnDownloadMediaResult) {
        // Waits for the downloaded message and redraws it only when its bare JID matches this
        // chat's remote JID.
        ChatRepository.getInstance().subscribeToMessage(onDownloadMediaResult.messageId) { chatMessage ->
            if (chatMessage != null && chatMessage.remoteJid.bareJidString == mChat.remoteJid.bareJidString) {
                mView?.updateMessage(chatMessage)
            }
        }
    }

    /**
     * Unlike clearSelection, this also resets the view's online flag.
     */
    fun clearPendingMessages() {
        mPendingMessages.clear()
        mView?.setOnline(false)
    }

    fun clearSelection() {
        mPendingMessages.clear()
    }

    /**
     * The list counts as at the bottom when the last visible row reaches the end. Example: first
     * 40, visible 10, total 50 gives 50 >= 50, so bottom; first 30 gives 40 < 50, so not at
     * bottom. With totalItemCount 0, isAtBottom keeps its previous value.
     */
    fun onScrollChanged(firstVisibleItem: Int, totalItemCount: Int, visibleItemCount: Int, dy: Int) {
        if (totalItemCount > 0) {
            val atBottom: Boolean
            if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount >= 0) {
                mView?.startRecording()
                mView?.hideSearch()
                atBottom = true
            } else {
                mView?.showContextMenu()
                atBottom = false
            }
            isAtBottom = atBottom
        }
    }

    /**
     * Finds the chat for the JID, or creates one from the account JID, and hands it to
     * archiveChat; without an account JID nothing happens.
     */
    fun onPresenceChanged(messageOwner: JidRallavik) {
        val chat: RallavikChat? = mDialogsRepository.getChat(messageOwner)
        if (chat != null) {
            mView?.archiveChat(chat)
        } else {
            val account = SessionManager.getInstance().account
            if (account != null) {
                val to: JidRallavik? = account.jid
                if (to != null) {
                    val newChat: RallavikChat = mDialogsRepository.createChat(to, messageOwner)
                    mView?.archiveChat(newChat)
                }
            }
        }
    }

    /**
     * Each id is deleted through the repository. If a deleted message belongs to this chat and is
     * the one currently playing, playback is stopped and the view receives the old instance
     * through starMessage.
     */
    fun onMessagesDeleted(deleteMessages: DeleteMessages) {
        for (id in deleteMessages.messages) mDialogsRepository.deleteMessage(
            id
        ) { chatMessage ->
            if (chatMessage != null && mChat.id == chatMessage.dialogId) {
                val message1 = playingMessage
                if (message1 != null && message1.isPlaying && message1.id == chatMessage.id) {
                    playingMessage = chatMessage
                    playing = false
                    message1.isPlaying = playing
                    playingMessage = null
                    mView?.starMessage(message1)
                }
            }
        }
    }

    fun onChatUpdated(newRallavikChat: RallavikChat) {
        // Uses equals; an update equal to the current chat triggers no view call.
        if (newRallavikChat != mChat) {
            mView?.deleteChat(newRallavikChat)
        }
    }

    /**
     * Only input containing "#" is checked, and it must equal "#" followed by the stored code for
     * the remote JID. Example: stored "1234" and input "#1234" shows the toast. A stored code of
     * length 0 never matches.
     */
    fun onAccessCodeEntered(accessCode: String) {
        if (accessCode.contains("#")) {
            val code: String = ChatDatabase.getJidInfoDatabase().getAccessCode(mChat.remoteJid.bareJidString)
            if (code.length > 0 && accessCode == "#$code") {
                mView?.showToast(mChat.remoteJid.bareJidString)
            }
        }
    }

    /**
     * Runs on a background thread over the selected messages. With displayed set, each is marked
     * displayed, through MessageSender with its JID for chatType 1 or through GroupChatManager
     * with the entity bare JID otherwise; every message then gets an ack. Afterwards the selection
     * is emptied, and on the UI thread the online flag is reset and messages are reloaded with
     * force.
     */
    fun sendReadReceipts(displayed: Boolean) {
        doAsync {
            if (mChat.chatType == 1) {
                for (message in mPendingMessages.values) {
                    if (displayed) MessageSender.getInstance().markDisplayed(message.remoteJid, message.id)
                    MessageSender.getInstance().sendAck(message, displayed, false)
                }
            } else {
                for (message in mPendingMessages.values) {
                    if (displayed) GroupChatManager.getInstance().markDisplayed(
                        message.remoteJid.entityBareJid,
                        message.id
                    )
                    MessageSender.getInstance().sendAck(message, displayed, false)
                }
            }
            mPendingMessages.clear()
            uiThread {
                mView?.setOnline(false)
                loadInitialMessages(true)
            }
        }
    }

    /**
     * Wraps the path in one checked MediaItem whose title is imageType; sendMultimedia later sends
     * it only when the title is "image" and passes isChecked on to sendImage.
     */
    fun sendImage(file: String, imageType: String) {
        val search: ArrayList<MediaItem> = ArrayList()
        val entity = MediaItem(0L, file, "")
        entity.title = imageType
        entity.isChecked = true
        search.add(entity)
        // The flag is true when the chat's self-destruction value is 604801 or more.
        mView?.showSearchResults(search, mChat.selfDestruction >= 604801)
    }

    fun setNotificationLevel(position: Int) {
        // The level goes to jid_info (setChatPosition would store it as the self-destruction time).
        ChatDatabase.getJidInfoDatabase().setChatState(mChat, position)
        CallCountHelper.setCount(position, mChat.remoteJid)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onViewReady() {
    }

    /**
     * cachedState 5 or higher lets the view open the chat with the given default; lower states
     * only refresh it.
     */
    fun showCallAvailability(enabledefault: Boolean) {
        if (SessionManager.getInstance().cachedState >= 5) {
            mView?.openChat(mChat, enabledefault)
        } else {
            mView?.refresh()
        }
    }

    /**
     * The presenter outlives the view; attachView supplies a new one, and callbacks in between are
     * dropped.
     */
    fun detachView() {
        mView = null
    }

    fun attachView(view: ChatView) {
        mView = view
    }

    fun showMessageOptions(chatMessage: ChatMessage) {
        mView?.scrollToMessage(chatMessage)
    }

    /**
     * Observer callback from ChatRepository; messages for other dialogs are ignored. The "today"
     * label may be inserted first, then the model is pushed to the view with the current bottom
     * state. Incoming messages below a scrolled-up list get the same context-menu cue that
     * onScrollChanged shows. Incoming messages without self-destruction that arrive while the
     * screen is visible are marked read and decrement the unread count.
     */
    override fun onMessage(chatMessage: ChatMessage) {
        if (mChat.id == chatMessage.dialogId) {
            addTodayLabelIfNeeded(mChat)
            val model = MessageViewModel(chatMessage, false)
            mView?.updateMessage2(model, isAtBottom)
            if (!isAtBottom && !chatMessage.isMine) {
                mView?.hideTyping()
                mView?.showContextMenu()
            } else if (isAtBottom) {
                mView?.hideAttachments()
                mView?.hideSearch()
                mView?.startRecording()
            }
            if (!chatMessage.isMine && chatMessage.selfDestruction <= 0 && isVisible) {
                MessageSender.getInstance().markAsRead(chatMessage)
                val chat = mChat
                // Locks the captured chat instance, so this read-modify-write of unreadCount is
                // serialized against other code locking the same object even if mChat is replaced
                // meanwhile.
                synchronized(chat) {
                    val unreadCount = chat.unreadCount
                    chat.unreadCount = unreadCount - 1
                    // the repository receives the count from before the decrement
                    mDialogsRepository.updateUnreadCount(chat, unreadCount)
                }
            }
            // Replaces the chat-wide flag set by addTodayLabelIfNeeded with one based on this
            // message alone.
            updateMuteIcon(chatMessage.selfDestruction > 0)
        }
    }

    fun onMessageInfoRequested(message: ChatMessage) {
        // Chat types other than 1 and 2 show no info.
        if (mChat.chatType == 2) {
            mView?.showGroupMessageInfo(message)
        } else if (mChat.chatType == 1) {
            mView?.showDialogMessageInfo(message)
        }
    }

    /**
     * Marks an incoming message of this chat as read when its status has bit 0x20 set and the
     * screen is visible.
     */
    fun onMessageStatusChanged(chatMessage: ChatMessage) {
        if (isVisible && chatMessage.dialogId == mChat.id && !chatMessage.isMine
            && (chatMessage.status and 0x20) == 32
        ) {
            MessageSender.getInstance().markAsRead(chatMessage)
        }
    }

    /**
     * paused is cleared before restorePresence, because restorePresence sends nothing while paused
     * is set.
     */
    fun onOverlayClosed(animate: Boolean) {
        paused = false
        if (mChat.selfDestructionConfig() == 604801) mView?.setTyping(animate)
        else mView?.setInputEnabled(animate)
        restorePresence()
    }

    fun showChatProfile() {
        // chatType 1 opens the chat info, chatType 2 goes to leaveChat, and other types do
        // nothing.
        if (mChat.chatType == 1) {
            mView?.showChatInfo(mChat)
        } else if (mChat.chatType == 2) {
            mView?.leaveChat(mChat)
        }
    }

    fun hideReply() {
        mView?.hideRootLayout()
        // Clearing the target makes the next send a plain message; the send methods call this
        // after using the reply id.
        replyTarget = null
    }

    fun copyToClipboard(chatMessage: ChatMessage) {
        val manager = ApplicationSingleton.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val body = chatMessage.body
        manager.setPrimaryClip(ClipData.newPlainText("label", Regex("").replace(body, "")))
    }

    fun showDownloadFailed(context: Context) {
        showDownloadFailedDialog(context)
    }

    /**
     * Both buttons only dismiss the dialog; no retry is offered here.
     */
    private fun showDownloadFailedDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.MediaDownloaderMessageTitleFailed)
        builder.setMessage(R.string.MediaDownloaderMessageAlertDialog)
        builder.setPositiveButton(R.string.MediaDownloaderDialogDownloadOk) { dialog, _ -> dialog.dismiss() }
        builder.setNegativeButton(R.string.MediaDownloaderDialogDownloadCancel) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Looks the contact up through ContactCacheImpl, not the contact store used in start(). The
     * toast appears only for one-to-one chats with cachedState 3 or higher and no stored access
     * code; nothing happens when the contact is unavailable.
     */
    fun checkContactAccess() {
        ContactsRepository.getInstance().loadContact(
            mChat.remoteJid.bareJidString,
            object : ContactCache.ContactCallback {
                override fun onContactLoaded(contact: ContactModel) {
                    val code: CharSequence = ChatDatabase.getJidInfoDatabase().getAccessCode(mChat.remoteJid.bareJidString)
                    if (SessionManager.getInstance().cachedState >= 3 && mChat.chatType == 1 && code.length == 0) {
                        mView?.showToast(mChat.remoteJid.bareJidString)
                    }
                }

                override fun onDataNotAvailable() {}
            })
    }

    /**
     * Replaces any selection with this one message. Forwarding needs cachedState 9 or higher, plus
     * either an own message or cachedState 11 or higher. Example: cachedState 10 on an incoming
     * message gives false, 11 gives true, and 8 gives false even for own messages.
     */
    fun selectSingleMessage(chatMessage: ChatMessage) {
        val mode = SessionManager.getInstance().cachedState
        var canForward = false
        if (mode >= 9 && (chatMessage.isMine || SessionManager.getInstance().cachedState >= 11)) {
            canForward = true
        }
        if (!mPendingMessages.isEmpty()) clearSelection()
        mPendingMessages[chatMessage.id] = chatMessage
        mView?.showTitle(mChat.name, canForward, true)
    }

    fun downloadMessageMedia(message: ChatMessage) {
        // Skips messages whose status has bit 0x20 set; the view starts the download only when the
        // attachment resolves to non-null.
        if ((message.status and 0x20) != 32) {
            message.getAttachment { attachment ->
                if (attachment != null) mView?.startMediaDownload(message, attachment)
            }
        }
    }

    fun openAttachment(message: ChatMessage) {
        message.getAttachment { attachment ->
            if (attachment != null) mView?.openAttachment(message, attachment)
        }
    }

    /**
     * Stores the target, then builds the preview inside the attachment callback; with no
     * attachment or no extras the text stays the message body. Image and video use the media
     * caption when it is non-empty and show the Base64-decoded thumbnail. Location fetches a map
     * bitmap from the float coordinates. File uses the document text or the literal "file". Any
     * other type is read as a contact, as "body: name".
     */
    fun setReplyMessage(message: ChatMessage) {
        replyTarget = message
        var text = message.message
        message.getAttachment { attachment ->
            if (attachment != null) {
                val extraParams = attachment.extraParams
                if (extraParams != null) {
                    if (message.messageType == "image" || message.messageType == "video") {
                        val media = Attachment.convertExtrasToMedia(extraParams)
                        text = if (media.text.length == 0) message.message else media.text
                        val decodedString = Base64.decode(attachment.thumbnail, Base64.DEFAULT)
                        val decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                        mView?.showBitmap(decodedBitmap)
                    } else if (message.messageType == "audio") {
                        mView?.showReplyAudio(attachment.localPath)
                    } else if (message.messageType == "location") {
                        val location = Attachment.convertExtrasToLocation(extraParams)
                        val latitude = location.latitude.toFloat()
                        val longitude = location.longitude.toFloat()
                        ApiManager.getInstance().getLocation(latitude, longitude) { bitmap ->
                            if (bitmap != null) {
                                mView?.showBitmap(bitmap)
                            }
                        }
                    } else if (message.messageType == "file") {
                        val params = Attachment.convertExtrasToDocument(extraParams)
                        text = if (params.text.length > 0) params.text else "file"
                    } else {
                        val contact = Attachment.convertExtrasToContact(extraParams)
                        text = message.message + ": " + contact.name
                    }
                }
            }
            // Own messages show an empty sender name.
            if (message.isMine) {
                mView?.showAlert(text, "")
            } else {
                mView?.showAlert(text, message.senderName)
            }
        }
    }

    fun sendContact(name: String, number: String) {
        // Every send method follows this pattern: a chat still flagged as new is saved once and
        // unflagged, then the send runs off the caller's thread with the reply id, if any, and the
        // reply is cleared.
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        doAsync {
            MessageSender.getInstance().sendContact(mChat, name, number, replyTarget?.id)
            if (replyTarget != null) hideReply()
        }
    }

    fun sendText(body: String) {
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        doAsync {
            MessageSender.getInstance().sendText(mChat, body, replyTarget?.id)
            if (replyTarget != null) hideReply()
        }
    }

    /**
     * Same pattern as sendText, but dispatched on GlobalScope instead of doAsync.
     */
    fun sendLocation(place: Place) {
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        GlobalScope.launch {
            MessageSender.getInstance().sendLocation(mChat, place, replyTarget?.id)
            if (replyTarget != null) hideReply()
        }
    }

    fun sendMultimedia(multimediaEntity: MediaItem) {
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        // An empty path throws on the caller's thread, before any work is launched.
        if (multimediaEntity.path.length == 0) {
            throw IllegalStateException("file path can't be an empty string")
        }
        // Only items titled "image" are handled. The photo is compressed, the original is securely
        // deleted, and the compressed copy is sent with the item's flags and then deleted. A
        // failed compression throws inside the coroutine, not to the caller.
        GlobalScope.launch {
            if (multimediaEntity.title == "image") {
                val file = File(multimediaEntity.path)
                val compressed: File = FileUtils.compressPhotoForSent(ApplicationSingleton.instance, file)
                    ?: throw IllegalStateException("couldn't create multimediaEntity file.")
                FileUtils.secureDelete(file)
                MessageSender.getInstance().sendImage(
                    compressed, multimediaEntity.isChecked, mChat, multimediaEntity.alpha, multimediaEntity.bucketName, null
                )
                deleteTempFile(compressed)
                if (replyTarget != null) hideReply()
            }
        }
    }

    /**
     * Only the first call shows progress and always reloads; later calls reload only when forced.
     * Example: start() gives loadMessages(true, true), and a later loadInitialMessages(false)
     * gives loadMessages(false, false), which does nothing.
     */
    fun loadInitialMessages(force: Boolean) {
        loadMessages(force || firstLoad, firstLoad)
        firstLoad = false
    }

    fun sendVoiceRecording(audioFile: File) {
        val duration = FileUtils.getMediaDuration(audioFile)
        val length = audioFile.length()
        Log.d("Data", "Time: $duration")
        // Sends only durations above 1000 and below 3599999 that differ from the two excluded
        // values; a rejected recording is deleted if the file exists.
        if (duration > 1000 && duration != 52567457L && duration != 53351578L && duration < 3599999) {
            if (mChat.isNewDialog) {
                saveNewDialog(mChat)
                mChat.isNewDialog = false
            }
            // The length is measured on the plaintext file before encryption. The hash is the
            // SHA-256 of the encrypted bytes as hex, Base64-encoded with the DEFAULT flag, which
            // appends a line break. The reply id is attached only when non-empty, then the message
            // is saved and the encrypted file is queued for upload.
            doAsync {
                CryptoHelper.encryptFile(audioFile) { file, password ->
                    val fileBytes = file.readBytes()
                    val sha256 = HashUtils.sha256(fileBytes, 0, fileBytes.size)?.let { it.toHex() }
                    val hash = String(Base64.encode(sha256?.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
                    ChatMessage.createAudioMessage(
                        UniqueIdGenerator.nextId, mChat, mChat.localJid,
                        SyncedClock.getInstance().getCurrentTime().toString(), true,
                        SessionManager.getInstance().displayName, 2, password, file.name, file.absolutePath,
                        hash, length, duration
                    ) { chatMessage, attachment ->
                        val reply = replyTarget
                        if (reply != null) {
                            val id = reply.id
                            if (id != null && id.length > 0) {
                                chatMessage.replyToMessageId = id
                                hideReply()
                            }
                        }
                        MessageSender.getInstance().saveAttachmentMessage(mChat, chatMessage, attachment, null)
                        UploadManager.getInstance().upload(chatMessage.id, file, MessageSender.getInstance())
                    }
                }
                // Deletes the plaintext recording once encryptFile has returned.
                FileUtils.secureDelete(audioFile)
            }
        } else if (audioFile.exists()) {
            audioFile.delete()
        }
    }

    /**
     * Same encrypt, hash, save and upload steps as sendVoiceRecording, but with no duration check,
     * and run on the caller's thread.
     */
    fun sendAudio(audioFile: File) {
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        val duration = FileUtils.getMediaDuration(audioFile)
        val size = audioFile.length()
        CryptoHelper.encryptFile(audioFile) { file, password ->
            val fileBytes = file.readBytes()
            val sha256 = HashUtils.sha256(fileBytes, 0, fileBytes.size)?.let { it.toHex() }
            val hash = String(Base64.encode(sha256?.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
            ChatMessage.createAudioMessage(
                UniqueIdGenerator.nextId, mChat, mChat.localJid,
                SyncedClock.getInstance().getCurrentTime().toString(), true,
                SessionManager.getInstance().displayName, 2, password, file.name, file.absolutePath,
                hash, size, duration
            ) { chatMessage, attachment ->
                val reply = replyTarget
                if (reply != null) {
                    val id = reply.id
                    if (id != null && id.length > 0) {
                        chatMessage.replyToMessageId = id
                        hideReply()
                    }
                }
                MessageSender.getInstance().saveAttachmentMessage(mChat, chatMessage, attachment, null)
                UploadManager.getInstance().upload(chatMessage.id, file, MessageSender.getInstance())
            }
        }
        FileUtils.secureDelete(audioFile)
    }

    fun sendFile(file: File, contentType: String, displayName: String) {
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        // An empty path throws before the chat is touched further.
        val path: CharSequence = file.path
        if (path.length == 0) {
            throw IllegalStateException("file path can't be an empty string")
        }
        sendEncryptedFile(mChat, file, contentType, displayName)
    }

    /**
     * The plaintext is securely deleted inside the encryption callback, after its size was read.
     * The message records the display name, the encrypted file's name and path, the plaintext
     * size, the content type, the hash and the password, and is then saved and queued for upload.
     */
    private fun sendEncryptedFile(chat: RallavikChat, file: File, contentType: String, displayName: String) {
        val size = file.length()
        CryptoHelper.encryptFile(file) { encryptedFile, password ->
            FileUtils.secureDelete(file)
            val fileBytes = encryptedFile.readBytes()
            val sha256 = HashUtils.sha256(fileBytes, 0, fileBytes.size)?.let { it.toHex() }
            val hash = String(Base64.encode(sha256?.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
            ChatMessage.createFileMessage(
                UniqueIdGenerator.nextId, chat, SyncedClock.getInstance().getCurrentTime().toString(), true,
                SessionManager.getInstance().displayName, 2, displayName, encryptedFile.name, size, contentType,
                hash, encryptedFile.absolutePath, "", password
            ) { chatMessage, attachment ->
                val reply = replyTarget
                if (reply != null) {
                    val id = reply.id
                    if (id != null && id.length > 0) {
                        chatMessage.replyToMessageId = id
                        hideReply()
                    }
                }
                MessageSender.getInstance().saveAttachmentMessage(chat, chatMessage, attachment, null)
                UploadManager.getInstance().upload(chatMessage.id, encryptedFile, MessageSender.getInstance())
            }
        }
    }

    fun sendVideo(file: File, compress: Boolean) {
        if (mChat.isNewDialog) {
            saveNewDialog(mChat)
            mChat.isNewDialog = false
        }
        // A missing reply target is passed as an empty id, and the reply is cleared right after
        // the hand-off.
        VideoSender.getInstance().sendVideo(mChat, file, compress, replyTarget?.id ?: "")
        if (replyTarget != null) hideReply()
    }

    /**
     * Needs more than one loaded model and stops after a short page. The cursor is the date of the
     * model at index 1. The fetched page is acknowledged and prepended to both the list and the
     * view. Example: a page of 30 sets noMoreMessages, so later calls do nothing.
     */
    fun loadMoreMessages() {
        if (!noMoreMessages && messages.size > 1) {
            mDialogsRepository.getMessages(mChat.remoteJid, messages[1].message.date) { list ->
                if (list == null) return@getMessages
                if (list.size < 50) noMoreMessages = true
                acknowledgeMessages(list)
                val models = toViewModels(list)
                messages.addAll(0, models)
                mView?.appendMessages(models)
                updateMuteIcon(list.any { it.selfDestruction > 0 })
            }
        }
    }

    /**
     * Fetches from the current time and keeps only messages with self-destruction above 0. When
     * any remain, the cursor moves to the first one's date and they replace the shown list; the 50
     * check counts the filtered messages, so a full page containing few timed ones still ends
     * paging. When none remain, nothing is shown.
     */
    fun loadSelfDestructMessages() {
        syncId = SyncedClock.getInstance().getCurrentTime().toString()
        mDialogsRepository.getMessages(mChat.remoteJid, syncId) { list ->
            if (list == null) return@getMessages
            val selfDestructing = CopyOnWriteArrayList(list.filter { it.selfDestruction > 0 })
            if (!selfDestructing.isEmpty()) {
                if (selfDestructing.size < 50) noMoreMessages = true
                syncId = selfDestructing[0].date
                showLoadedMessages(selfDestructing, true)
                firstLoad = false
            }
        }
    }

    /**
     * loadInitialMessages is the only caller, and there showProgress true always comes with reload
     * true, so setMuted(true) is always followed by a fetch. A null result leaves the progress
     * state as it is.
     */
    private fun loadMessages(reload: Boolean, showProgress: Boolean) {
        if (showProgress) mView?.setMuted(true)
        if (reload) {
            // Drops the repository cache for this JID before fetching the newest page.
            ChatRepository.getInstance().removeCacheByJid(mChat.remoteJid)
            syncId = SyncedClock.getInstance().getCurrentTime().toString()
            mDialogsRepository.getMessages(mChat.remoteJid, syncId) { list ->
                if (list == null) return@getMessages
                if (list.size < 50) noMoreMessages = true
                if (showProgress) mView?.setMuted(false)
                acknowledgeMessages(list)
                if (list.size > 0) syncId = list[0].date
                showLoadedMessages(list, reload)
                updateMuteIcon(list.any { it.selfDestruction > 0 })
            }
        }
    }

    /**
     * An empty result sends the view an empty list with 0 unread and leaves the stored list alone.
     * Otherwise a reload replaces the stored models, and the view receives the chat's unread count
     * before it is reset to 0.
     */
    private fun showLoadedMessages(list: CopyOnWriteArrayList<ChatMessage>, reload: Boolean) {
        if (list.isEmpty()) {
            mView?.showMessages(ArrayList(), reload, 0)
        } else {
            if (pageIndex == 0 && !reload) return
            val models = toViewModels(list)
            if (reload) messages.clear()
            messages.addAll(models)
            mView?.showMessages(models, reload, mChat.unreadCount)
            // Same bottom-of-list view updates as onMessage uses for new messages.
            if (isAtBottom) {
                mView?.hideAttachments()
                mView?.hideSearch()
                mView?.startRecording()
            }
            mChat.unreadCount = 0
        }
    }

    private fun toViewModels(messages: CopyOnWriteArrayList<ChatMessage>): ArrayList<MessageViewModel> {
        val models = ArrayList<MessageViewModel>()
        // Without a selection, no message can be marked, so the id lookup is skipped.
        if (mPendingMessages.isEmpty()) {
            for (i in 0 until messages.size) {
                val message = messages[i]
                models.add(MessageViewModel(message, false))
            }
        } else {
            for (i in 0 until messages.size) {
                models.add(toViewModel(messages[i]))
            }
        }
        return models
    }

    private fun toViewModel(message: ChatMessage): MessageViewModel {
        // Linear scan of the selection by id; the flag marks the model as selected.
        for ((_, value) in mPendingMessages) {
            if (message.id == value.id) return MessageViewModel(message, true)
        }
        return MessageViewModel(message, false)
    }

    /**
     * Applies only to incoming messages that are neither "notification" nor "unread_message". A
     * received ack goes out unless status bit 0x1000 is set. When bit 0x2000 is clear, an
     * encrypted message with bit 0x200 set is marked read only if it is text or contact, an
     * unencrypted message is marked read, and an encrypted one without 0x200 is left alone.
     */
    private fun acknowledgeMessages(list: CopyOnWriteArrayList<ChatMessage>) {
        for (message in list) {
            if (!message.isMine && message.messageType != "notification" && message.messageType != "unread_message") {
                if ((message.status and 0x1000) == 0) {
                    MessageSender.getInstance().sendReceivedAck(message)
                }
                if ((message.status and 0x2000) == 0) {
                    if (message.isEncrypted() && (message.status and 0x200) == 512) {
                        if (!message.isTextMessage() && !message.isContactMessage()) continue
                        MessageSender.getInstance().markAsRead(message)
                        continue
                    }
                    if (!message.isEncrypted()) {
                        MessageSender.getInstance().markAsRead(message)
                    }
                }
            }
        }
    }

    /**
     * Only the day-of-month of the synced current time is compared with that of lastMessageDate.
     * Example: the last message on the 5th of an earlier month and now the 5th count as the same
     * day. The label is dated with lastMessageDate when present, otherwise with the device clock.
     * The icon update runs whether or not a label is added.
     */
    private fun addTodayLabelIfNeeded(chat: RallavikChat) {
        val calendar = GregorianCalendar()
        val date = Date()
        val now = Date()
        now.time = SyncedClock.getInstance().getCurrentTime()
        calendar.time = now
        val today = calendar.get(Calendar.DAY_OF_MONTH)
        if (chat.lastMessageDate.length > 0) {
            date.time = chat.lastMessageDate.toLong()
            calendar.time = date
        }
        val sameDay = if (chat.lastMessageDate.length > 0) {
            date.time = chat.lastMessageDate.toLong()
            calendar.time = date
            today == calendar.get(Calendar.DAY_OF_MONTH)
        } else false
        if (!sameDay && !hasHeader) {
            hasHeader = true
            val label = ApplicationSingleton.instance.getString(R.string.ChatMessageTodayLabel)
            val message = ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId, chat.id, chat.localJid, label, date.time.toString()
            )
            val model = MessageViewModel(message, false)
            mView?.updateMessage2(model, false)
        }
        updateMuteIcon(chat.selfDestruction > 0)
    }

    /**
     * Reads mChat.isMuted directly, while refreshNotificationIcon asks the repository; the icon
     * mode follows the same chatType, cachedState and callState rule.
     */
    private fun updateMuteIcon(hasSelfDestruct: Boolean) {
        hasSelfDestructMessages = hasSelfDestruct
        val position: NotificationIconMode = if (mChat.chatType == 1) {
            if (SessionManager.getInstance().cachedState >= 5 && ApplicationSingleton.callState == 1) NotificationIconMode.ENABLE_ICON
            else NotificationIconMode.DISABLE_ICON
        } else NotificationIconMode.HIDE_ICON
        mView?.updateCallMenuIcons(mChat.isMuted, hasSelfDestructMessages, position)
    }

    private fun saveNewDialog(chat: RallavikChat) {
        mDialogsRepository.saveChat(chat)
    }

    private fun deleteTempFile(file: File) {
        FileUtils.secureDelete(file)
    }
}
