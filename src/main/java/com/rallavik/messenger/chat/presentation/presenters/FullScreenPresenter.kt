/*
 * Backs the full-screen media viewer for one dialog: on creation it reads the dialog's image and
 * video messages, registers with the MessageListPresenter and splits them into regular and
 * self-destructing lists. start subscribes to the selected message and shows the list that matches
 * its self-destruction setting once the attachment file is found, otherwise requesting a refresh.
 * showMessageHighlight only acts after showMessageAuthor has found a chat.
 */
package com.rallavik.messenger.chat.presentation.presenters

import android.util.Log
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chatview.MessageListPresenter
import com.rallavik.messenger.chatview.MessageView
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.MediaDownloader
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import java.io.File

/**
 * Presents the multimedia messages of a dialog in full screen.
 */
class FullScreenPresenter(private val selectedMedia: String,
                          private val dialogId: String,
                          private val mFullScreenView: MessageListPresenter) : MessageView {

    private var chat: RallavikChat? = null
    private val tag: String = "FullScreenPresenter"
    /**
     * Read only by the two filters, which run from init.
     */
    private val dialogMessages: ArrayList<ChatMessage>
    private var regularMedia = ArrayList<ChatMessage>()
    private var selfDestructMedia = ArrayList<ChatMessage>()
    private var mediaAvailable: Boolean = true

    /**
     * dialogMessages has to be loaded before the filters, since both iterate it.
     */
    init {
        dialogMessages = ChatDatabase.getMessageDatabase().getImageAndVideoMessages(dialogId) as ArrayList<ChatMessage>
        mFullScreenView.onResult(this)
        regularMedia = filterRegularMedia()
        selfDestructMedia = filterSelfDestructMedia()
    }


    override fun showMessageMenu() {
        mFullScreenView.deleteMessage(dialogId, selectedMedia)
    }

    override fun hideMessageMenu() {
        mFullScreenView.onMessagesHidden()
    }

    override fun start() {
        Log.i(tag, "start")
        ChatRepository.factory.instance.subscribeToMessage(selectedMedia, { chatMessage ->
            if (chatMessage != null) {
                chatMessage.getAttachment { attachment ->
                    if (attachment != null) {
                        // The subscribed message's own self-destruction value picks the list; e.g.
                        // selfDestruction 30 shows selfDestructMedia with the flag true.
                        if (checkFileExists(attachment.localPath)) {
                            mediaAvailable = true
                            if (chatMessage.selfDestruction <= 0) {
                                mFullScreenView.showMessageList(regularMedia, selectedMedia, false)
                            } else {
                                mFullScreenView.showMessageList(selfDestructMedia, selectedMedia, true)
                            }
                        } else {
                            mFullScreenView.onMessagesRefresh()
                        }
                    } else {
                        mFullScreenView.onMessagesRefresh()
                    }
                }
            }
        })

    }


    override fun showMessageAuthor(jidUser: String) {
        val user = JidRallavik(jidUser)
        this.chat = ChatManager2.instance.getChat(user)
        if (chat != null) {
            // The flag is true when the cached session state is 11 or more.
            mFullScreenView.setMessageRead(chat!!.name, SessionManager.SessionHolder.instance.cachedState >= 11)
        }
    }

    /** Marks the media as unavailable when [path] is empty or its file is missing; returns the current availability. */
    private fun checkFileExists(path: String): Boolean {
        if (path.isEmpty()) {
            mediaAvailable = false
        } else if (path.isNotEmpty()) {
            val f = File(path)
            if (!f.exists() && f.length() <= 0) {
                mediaAvailable = false
            } else {
                mediaAvailable = true
            }
        }
        return mediaAvailable
    }


    /**
     * Clears and refills the same list object, so the field and the returned value are one
     * instance.
     */
    private fun filterSelfDestructMedia(): ArrayList<ChatMessage> {
        if (selfDestructMedia.isNotEmpty()) {
            selfDestructMedia.clear()
        }
        for (item in dialogMessages) {
            if (item.isMultimediaMessage() && item.selfDestruction > 0) {
                if (isDisplayable(item)) {
                    selfDestructMedia.add(item)
                }
            }
        }
        return selfDestructMedia
    }


    /**
     * Messages from others qualify only with status bit 0x20; own messages qualify when any of
     * bits 0x20, 0x40 or 0x02 is set, e.g. own status 0x02 qualifies while the same status from
     * another sender does not.
     */
    private fun isDisplayable(item: ChatMessage): Boolean {
        var music = (item.status and 0x20) == 32
        if (item.isMine) {
            if (!music && (item.status and 0x40) != 64 && (item.status and 2) != 2) {
                music = false
            } else {
                music = true
            }
        }
        return music
    }


    /**
     * Calls onMessagesVisible once per deleted id found in regularMedia, so two matching ids give
     * two calls.
     */
    override fun showDeletedMessages(deleteMessages: DeleteMessages) {
        for (item in regularMedia) {
            for (sDelete in deleteMessages.messages) {
                if (item.id == sDelete) {
                    mFullScreenView.onMessagesVisible()
                }
            }
        }
    }


    override fun showMessageHighlight(chatMessage: ChatMessage, b: Boolean) {
        if (chat != null) {
            // Chat type 1 acknowledges the message through MessageSender, and any other type
            // through the group chat manager; either way the stored message is updated and
            // reloaded by id.
            if (chat!!.chatType == 1) {
                if (b) {
                    MessageSender.instance.onPairResult(chatMessage.remoteJid, chatMessage.id)
                }
                MessageSender.instance.updateStoredMessage(chatMessage, b, false)
            } else {
                if (b) {
                    GroupChatManager.getInstance().markDisplayed(chatMessage.remoteJid.entityBareJid, chatMessage.id)
                }
                MessageSender.instance.updateStoredMessage(chatMessage, b, false)
            }
            mFullScreenView.loadMessage(chatMessage.id)
        }

    }

    /**
     * Downloads the attachment by its filename when one exists, and ignores the download result.
     */
    override fun showMessage(chatMessage: ChatMessage) {

        chatMessage.getAttachment { attachment ->
            if (attachment != null) {
                attachment.filename?.let {
                    MediaDownloader.getInstance().downloadMedia(chatMessage.id, chatMessage.messageType, it) { _, _ -> }
                }
            }
        }
    }


    /**
     * Same as the self-destruct filter, but for messages with selfDestruction 0 or less.
     */
    private fun filterRegularMedia(): ArrayList<ChatMessage> {
        if (regularMedia.isNotEmpty()) {
            regularMedia.clear()
        }
        for (item in dialogMessages) {
            if (item.isMultimediaMessage() && item.selfDestruction <= 0) {
                if (isDisplayable(item)) {
                    regularMedia.add(item)
                }
            }
        }
        return regularMedia
    }

}
