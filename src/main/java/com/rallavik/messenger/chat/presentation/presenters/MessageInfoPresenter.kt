/*
 * Drives a single-message detail screen. fetchMessage subscribes to a message id and picks view
 * actions by message type, then showMessage looks up the message's chat and shows its markers.
 * Lifecycle callbacks keep the presenter on the EventBus from ON_CREATE to ON_DESTROY and track
 * resumed between ON_RESUME and ON_PAUSE. updateMessage reloads markers only while resumed, only
 * once both lateinit fields are set, and only for the message on screen.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.cache.ChatManager
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.chat.events.UpdateMessageEvent
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.callbacks.MessageActionListener
import com.rallavik.messenger.presentation.presenters.BasePresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageInfoPresenter : BasePresenter<MessageActionListener>(), LifecycleObserver {

    private lateinit var chatMessage: ChatMessage
    private lateinit var mRallavikChat: RallavikChat

    /**
     * False until ON_RESUME. Update events arriving while paused are dropped, not replayed later.
     */
    private var resumed = false

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        resumed = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        resumed = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun registerEvent() {
        // EventBus throws if the same subscriber is registered twice, so a repeated ON_CREATE is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun unregisterEvent() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the view calls below run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMessage(event: UpdateMessageEvent) {
        if (resumed && ::chatMessage.isInitialized && ::mRallavikChat.isInitialized) {
            // Events that arrive before fetchMessage and showMessage set chatMessage and
            // mRallavikChat are ignored.
            if (chatMessage.id == event.chatMessage.id) {
                val markerDao = ChatDatabase.getMessageDatabase()
                val markers = markerDao.getMarkersForMessage(chatMessage.id)
                // Chat type 1 gets onMarkersChanged with the message, type 2 gets onMarkersAdded,
                // and any other type gets nothing.
                if (mRallavikChat.chatType == 1)
                    view?.onMarkersChanged(markers, chatMessage)
                else if (mRallavikChat.chatType == 2)
                    view?.onMarkersAdded(markers)
            }
        }
    }

    fun fetchMessage(messageId: String) {
        // Each delivery replaces chatMessage, reruns the type branch and calls showMessage. A null
        // message only triggers onRefresh and leaves both fields as they were.
        ChatRepository.getInstance().subscribeToMessage(messageId) { chatMessage ->
            if (chatMessage != null) {
                this.chatMessage = chatMessage
                // messageType is matched as an exact string. An unlisted type triggers no action,
                // but showMessage still runs.
                if (chatMessage.messageType == "text") {
                    view?.onLinkOpen(chatMessage.body)
                    view?.onMessageReply(chatMessage)
                } else if (chatMessage.messageType == "image") {
                    // Unlike location and contact, the image branch calls the view straight from
                    // the loadAttachment callback, with no main-thread post. A null attachment
                    // skips both view calls.
                    ChatRepository.getInstance().loadAttachment(messageId) { attachment ->
                        if (attachment != null) {
                            view?.onAttachmentShare(attachment)
                            view?.onMessageReply(chatMessage)
                        }
                    }
                } else if (chatMessage.messageType == "video") {
                    view?.onMessageCopy(chatMessage)
                    view?.onMessageReply(chatMessage)
                } else if (chatMessage.messageType == "audio") {
                    view?.onRetry()
                    view?.onMessageReply(chatMessage)
                } else if (chatMessage.messageType == "location") {
                    ChatRepository.getInstance().loadAttachment(messageId) { attachment ->
                        if (attachment != null) {
                            // Posting to the main Looper runs these view calls on the main thread,
                            // after the task currently running there.
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                view?.onAttachmentSave(attachment)
                                view?.onMessageReply(chatMessage)
                            }
                        }
                    }
                } else if (chatMessage.messageType == "contact") {
                    ChatRepository.getInstance().loadAttachment(messageId) { attachment ->
                        if (attachment != null) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                view?.onAttachmentOpen(attachment)
                                view?.onMessageReply(chatMessage)
                            }
                        }
                    }
                }
                // Called for every non-null message of any type, right after the type branch,
                // without waiting for the attachment callbacks.
                showMessage(chatMessage)
            } else
                view?.onRefresh()
        }
    }

    private fun showMessage(chatMessage: ChatMessage) {
        val chat =
            ChatManager.getInstance().findChat(chatMessage.dialogId)
        // If no chat matches dialogId, nothing is shown and mRallavikChat stays unset, so
        // updateMessage keeps ignoring events.
        if (chat != null) {
            // This is the only place mRallavikChat is set, and only when the chat is found.
            mRallavikChat = chat
            view?.onClose()
            val markerDao = ChatDatabase.getMessageDatabase()
            val markers = markerDao.getMarkersForMessage(chatMessage.id)
            // For type 2, this path calls onMarkersRemoved, while updateMessage calls
            // onMarkersAdded for the same type.
            if (chat.chatType == 1)
                view?.onMarkersChanged(markers, chatMessage)
            else if (chat.chatType == 2)
                view?.onMarkersRemoved(markers)
        }
    }
}
