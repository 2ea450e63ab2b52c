package com.rallavik.messenger.chatview

import android.graphics.Bitmap
import app.media.model.MediaItem
import com.rallavik.messenger.ResultCallback
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.voip.utils.NotificationIconMode
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.File

/**
 * The chat screen's contract. Callers push UI commands through these methods, and results arrive
 * as ChatBaseView through ResultCallback.
 */
interface ChatView : ResultCallback<ChatBaseView?> {
    fun showTitle(name: String?, toggleModel: Boolean, ok: Boolean)
    fun showParticipant(size: Int, jid: JidRallavik?)
    /**
     * queueCount is passed separately from the three flags. Every call must supply all four
     * arguments in this order.
     */
    fun updateToolbar(a: Boolean, b: Boolean, c: Boolean, queueCount: Int)
    fun setSubtitle(status: String?)
    fun showBitmap(bitmap: Bitmap?)
    fun setInputEnabled(enable: Boolean)
    fun showMessage(message: ChatMessage?)
    /**
     * fullScreen defaults to false. Kotlin forbids overrides from redeclaring a default, so
     * implementations inherit this one.
     */
    fun showFullScreenVideo(message: ChatMessage, fullScreen : Boolean = false)
    fun hideAttachments()
    fun showAttachments()
    fun showError(msg: String?)
    fun showLoadingMore()
    fun hideProgress()
    fun scrollToEnd()
    fun updateMessage2(message: MessageViewModel?, refresh: Boolean)
    fun sendFile(file: File?)
    fun hideSearch()
    fun previewFile(file: File?)
    fun shareMessage(message: ChatMessage?)
    fun forwardMessage(message: ChatMessage?)
    fun replyToMessage(message: ChatMessage?)
    fun scrollToMessage(message: ChatMessage?)
    fun pinMessage(message: ChatMessage?)
    fun reportMessage(message: ChatMessage?)
    fun copyMessage(message: ChatMessage?)
    fun setStatus(status: String?, recording: Boolean)
    fun setLoading(loading: Boolean)
    fun setTyping(b: Boolean)
    fun showTyping()
    fun hideTyping()
    fun showSuggestions(query: String?, suggestions: ArrayList<String?>?)
    fun openChat(chat: RallavikChat?, state: Boolean)
    fun showChatInfo(model: RallavikChat?)
    fun setChatState(state: Boolean, chat: RallavikChat?, enable: Boolean)
    fun setMuted(notified: Boolean)
    fun refresh()
    fun setOnline(status: Boolean)
    fun setNotificationIcon(muted: Boolean, enabled: Boolean, icon: NotificationIconMode?)
    fun setUnreadCount(count: Int)
    fun showFile(file: File?)
    fun dismissDialog()
    fun showDialog(message: String?, buttonTitle: String?)
    fun showAlert(message: String?, description: String?)
    fun showToast(message: String?)
    fun showContextMenu()
    fun showMessageMenu(message: ChatMessage?)
    fun hideKeyboard()
    fun showEmptyState()
    fun showSearchResults(results: ArrayList<MediaItem>?, refresh: Boolean)
    fun removeMessage(message: ChatMessage?)
    fun removeParticipant(contact: JidRallavik?)
    fun clearInput()
    fun startRecording()
    fun stopRecording()
    fun selectMessage(message: ChatMessage?)
    fun editMessage(message: ChatMessage?)
    fun muteChat(chat: RallavikChat?)
    fun pinChat(chat: RallavikChat?)
    fun archiveChat(chat: RallavikChat?)
    fun deleteChat(chat: RallavikChat?)
    fun renameChat(chat: RallavikChat?)
    fun starMessage(message: ChatMessage?)
    fun appendMessages(messages: ArrayList<MessageViewModel>)
    /**
     * Unlike appendMessages, this also takes an animation flag and a position.
     */
    fun showMessages(messages: ArrayList<MessageViewModel>, animated: Boolean, pos: Int)
    fun retryMessage(message: ChatMessage?)
    fun markMessageRead(message: ChatMessage?)
    fun highlightMessage(message: ChatMessage?)
    fun showEmptyChat()
}
