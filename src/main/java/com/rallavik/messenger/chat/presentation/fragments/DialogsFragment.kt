package com.rallavik.messenger.chat.presentation.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.adapter.DialogsAdapter2
import com.rallavik.messenger.chat.events.TypingEvent
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.NewGroupActivity
import com.rallavik.messenger.chatview.ChatMessageView
import com.rallavik.messenger.chatview.ChatPresenter2
import com.rallavik.messenger.contacts.SearchContactActivity

/**
 * The chats tab: the stored chats as DialogsPresenter delivers them. A tap opens the chat (a group
 * not yet joined is joined first), a long press offers the host's actions for the chat type.
 */
class DialogsFragment : Fragment(), ChatPresenter2 {

    /**
     * The host (HomeActivity) shows the confirmation dialogs and the filter menu; its answers come
     * back through HomePresenter to this view.
     */
    interface OnFragmentInteractionListener {
        fun onDialogsFragmentAttached(view: DialogsFragment)
        // clear history confirmation
        fun onSearchCleared()
        // leave group confirmation
        fun onNoInternetShown()
        // delete chat confirmation
        fun onNewChatRequested()
        // long press of a 1:1 chat: clear history / delete
        fun onSyncStarted()
        // filter reset to "all"
        fun onAllChatsSelected()
        // long press of a group: clear history / leave
        fun onDialogsPaused()
        fun onLoadingChanged(loading: Boolean)
        fun onContentPaddingChanged(all: Int, individual: Int, group: Int, unread: Int)
    }

    private var listener: OnFragmentInteractionListener? = null
    private var presenter: ChatMessageView? = null
    private lateinit var adapter: DialogsAdapter2
    private lateinit var recycler: RecyclerView
    private lateinit var placeholder: TextView

    companion object {
        fun newInstance() = DialogsFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.chat_fragment_dialogs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recyclerView)
        placeholder = view.findViewById(R.id.placeholderTextView)
        adapter = DialogsAdapter2({ position ->
            adapter.getItem(position)?.let { presenter?.updateChatInfo(it) }
        }, { position ->
            adapter.getItem(position)?.let { presenter?.showChatInfo(it) }
        }, true)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        listener?.onDialogsFragmentAttached(this)
    }

    // Back on screen: the list is reloaded, and reloaded again on each message until onPause.
    override fun onResume() {
        super.onResume()
        onRefreshRequested()
    }

    override fun onPause() {
        presenter?.hideMessageProgress()
        super.onPause()
    }

    override fun onResult(result: ChatMessageView) {
        presenter = result
    }

    private fun toast(text: Int) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }

    private fun openChat(chat: RallavikChat) {
        activity?.let { ChatActivity.start(it, chat) }
    }

    override fun showNewDialog() {
        context?.let { c -> AlertDialog.Builder(c).setItems(arrayOf(getString(R.string.AddContactsTitleActivity), getString(R.string.new_Group))) { _, which ->
            if (which == 0) c.startActivity(Intent(c, SearchContactActivity::class.java)) else NewGroupActivity.start(c) }.show() }
    }

    override fun showRestricted() = toast(R.string.license_not_support)

    // clear history confirmed
    override fun onAttachClicked() {
        presenter?.showMessageProgress()
    }

    override fun onViewCreated2() {}

    // the room could not be entered after the retries
    override fun onViewDestroyed() = toast(R.string.DialogsFragmentJoinGroupFailed)

    override fun onChatOpened(rallavikChat: RallavikChat) = openChat(rallavikChat)

    // no connection while joining a group
    override fun onChatPinned(rallavikChat: RallavikChat) = toast(R.string.DialogsFragmentNoConnectionModeInternet)

    override fun onRefreshRequested() {
        listener?.onAllChatsSelected()
    }

    override fun onChatClosed(rallavikChat: RallavikChat) = openChat(rallavikChat)

    // left the room
    override fun onChatUnpinned(rallavikChat: RallavikChat) {
        adapter.setBusy(rallavikChat, false)
    }

    // leave group confirmed
    override fun loadHistory() {
        presenter?.showMessages()
    }

    // nothing to show
    override fun loadNewer() {
        adapter.setItems(emptyList())
        recycler.visibility = View.GONE
        placeholder.visibility = View.VISIBLE
    }

    override fun onRetry() = toast(R.string.DialogsFragmentNoConnectionModeInternet)

    override fun onReconnect() {
        listener?.onNewChatRequested()
    }

    override fun onLayoutChanged(left: Int, top: Int, right: Int, bottom: Int) {
        listener?.onContentPaddingChanged(left, top, right, bottom)
    }

    override fun onTypingStopped() {
        listener?.onNoInternetShown()
    }

    override fun onTypingEvent(typingEvent: TypingEvent) {
        adapter.updateTyping(typingEvent.rallavikChat)
    }

    override fun onEmojiClicked() {
        listener?.onDialogsPaused()
    }

    // delete confirmed
    override fun onKeyboardShown() {
        presenter?.showMessages()
    }

    override fun setLoading(loading: Boolean) {
        listener?.onLoadingChanged(loading)
    }

    override fun showChatItems(users: List<RallavikChat>) = appendChatItems(users)

    override fun appendChatItems(users: List<RallavikChat>) {
        placeholder.visibility = View.GONE
        recycler.visibility = View.VISIBLE
        adapter.setItems(users)
    }

    override fun onSendClicked() {
        listener?.onSyncStarted()
    }

    // second entry of the long-press dialog: delete or leave, by chat type
    override fun onKeyboardHidden() {
        presenter?.showTyping()
    }

    // first entry of the long-press dialog: clear history
    override fun onScrollEnd() {
        listener?.onSearchCleared()
    }

    override fun onTyping() {
        recycler.scrollToPosition(0)
    }

    override fun setChatMuted(rallavikChat: RallavikChat, checkboxState: Boolean) {
        adapter.setBusy(rallavikChat, checkboxState)
    }

    // long press of a group not joined: delete it
    override fun onBackPressed() {
        listener?.onNewChatRequested()
    }
}
