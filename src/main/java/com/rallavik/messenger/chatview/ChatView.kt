/*
 * Declares what a chat screen must offer: toolbar and title updates, input, typing and online
 * state, message list changes, per-message actions, chat-level actions such as mute, archive,
 * delete and leave, call menu icons, and dialogs, toasts and alerts. It holds no state and has no
 * bodies, so an implementer must supply every member. List calls take MessageViewModel, which
 * carries a selection flag, while single-message actions take a bare ChatMessage.
 */
package com.rallavik.messenger.chatview

import android.graphics.Bitmap
import app.media.model.MediaItem
import com.rallavik.messenger.ResultCallback
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.voip.utils.NotificationIconMode
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.File

/**
 * Extending ResultCallback with a nullable ChatBaseView argument adds that interface's members to
 * what an implementer must provide.
 */
interface ChatView : ResultCallback<ChatBaseView?> {
    fun showTitle(nick: String, showDeleteFor: Boolean, cancelOnNo: Boolean)
    /**
     * Takes three separate enable flags along with the count of selected messages.
     */
    fun updateToolbar(enableForward: Boolean, enableInfo: Boolean, enableDelete: Boolean, selectedCount: Int)
    fun setSubtitle(messageId: String)
    fun showBitmap(decodedBitmap: Bitmap)
    fun setInputEnabled(state: Boolean)
    fun showMessage(message: ChatMessage)
    /**
     * Callers that leave out fullScreen pass false, and Kotlin does not let an overriding function
     * declare a different default.
     */
    fun showFullScreenVideo(message: ChatMessage, fullScreen : Boolean = false)
    fun hideAttachments()
    fun showAttachments()
    fun showError(localPath: String)
    fun showLoadingMore()
    fun hideProgress()
    fun scrollToEnd()
    /**
     * Unlike updateMessage, this takes the wrapper with its selection flag, plus a flag for
     * scrolling.
     */
    fun updateMessage2(message: MessageViewModel, scroll: Boolean)
    fun sendFile(document: File)
    fun hideSearch()
    fun previewFile(tempFile: File)
    fun shareMessage(message: ChatMessage)
    fun forwardMessage(message: ChatMessage)
    fun replyToMessage(message: ChatMessage)
    fun scrollToMessage(chatMessage: ChatMessage)
    fun pinMessage(message: ChatMessage)
    fun reportMessage(message: ChatMessage)
    fun copyMessage(message: ChatMessage)
    fun setStatus(status: String, b: Boolean)
    fun setLoading(outgoing: Boolean)
    fun setTyping(state: Boolean)
    fun showTyping()
    fun hideTyping()
    fun showSuggestions(currentChatId: String, messagesIds: ArrayList<String>)
    fun openChat(rallavikChat: RallavikChat, isVideo: Boolean)
    fun showChatInfo(rallavikChat: RallavikChat)
    fun setChatState(enabled: Boolean, currentCall: RallavikChat, isVideo: Boolean)
    fun setMuted(muted: Boolean)
    fun refresh()
    fun setOnline(enabled : Boolean)
    fun updateCallMenuIcons(muted: Boolean, optionEnabled: Boolean, statusIcon: NotificationIconMode)
    fun setUnreadCount(count: Int)
    fun showFile(doc: File)
    fun dismissDialog()
    fun showDialog(localPath: String, key: String)
    fun showAlert(message: String, user: String)
    fun showToast(jid : String)
    fun showContextMenu()
    fun showMessageMenu(message: ChatMessage)
    fun hideKeyboard()
    fun showEmptyState()
    fun showSearchResults(multimediaEntityCaptured: ArrayList<MediaItem>, enableWatermark: Boolean)
    fun removeMessage(message: ChatMessage)
    fun clearInput()
    fun startRecording()
    fun stopRecording()
    fun selectMessage(chatMessage: ChatMessage)
    fun editMessage(message: ChatMessage)
    fun muteChat(temporaryRallavikChat: RallavikChat)
    fun archiveChat(rallavikChat: RallavikChat)
    fun deleteChat(rallavikChat: RallavikChat)
    fun renameChat(setRallavikChat: RallavikChat)
    fun starMessage(messageAudio: ChatMessage)
    fun appendMessages(arrayList: ArrayList<MessageViewModel>)
    /**
     * Receives the whole list along with the added flag and an insert position, whereas
     * appendMessages receives only a list.
     */
    fun showMessages(messages: ArrayList<MessageViewModel>, added: Boolean, positionInserted: Int)
    fun markMessageRead(chatMessage: ChatMessage)
    fun highlightMessage(message: ChatMessage)
    fun hideRootLayout()
    fun leaveChat(rallavikChat: RallavikChat)
    fun openSelfDestruction(remoteJid: JidRallavik)
    fun showNotificationDialog(option: Int, entityBareJid: JidRallavik)
    fun updateMessage(message: ChatMessage)
    fun showReplyAudio(path: String)
    fun showGroupMessageInfo(message: ChatMessage)
    fun showDialogMessageInfo(message: ChatMessage)
    fun startMediaDownload(message: ChatMessage, attachment: Attachment)
    fun openAttachment(message: ChatMessage, attachment: Attachment)
}
