/*
 * Lets the user pick a recipient for a set of message IDs taken from the launching intent, showing
 * recent chats and contacts in one merged list. onCreate reads the intent extras, which any saved
 * state overrides, and inflates three header views. The presenter is created lazily, observes the
 * lifecycle, gets this view in onStart and is detached in onDestroy. The ForwardListener callback
 * onForward builds both row adapters and the merge adapter, and onForwardWithNote refills them and
 * switches the headers. Row taps hand the chosen chat and the message IDs to the presenter, and
 * onRecipientsChosen reports errors in a dialog.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.adapter.DialogsAdapter2
import com.rallavik.messenger.chat.callbacks.ForwardListener
import com.rallavik.messenger.chat.model.ForwardList
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.presenters.ForwardMessagePresenter
import com.rallavik.messenger.contacts.ContactsAdapter2
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter

class ForwardSelectionActivity : BaseActivity(), ForwardListener {

    companion object Launcher {
        /**
         * Opens the selection screen with the current chat ID and the IDs to forward; no
         * "messageId" extra is set here, so messageId stays null on this path.
         */
        fun start(context: Context, currentChatId: String, forwardMessagesIds: ArrayList<String>) {
            Intent(context, ForwardSelectionActivity::class.java).run {
                putExtra("dialogId", currentChatId)
                putExtra("messagesIds", forwardMessagesIds)
                putExtra("action", 16)
                context.startActivity(this)
            }
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var fab: FloatingActionButton
    private var dialogId: String? = null
    private var messageId: String? = null
    private var messageIds: ArrayList<String>? = arrayListOf()
    private var searchView: SearchView? = null
    private lateinit var contactsAdapter: ContactsAdapter2
    private lateinit var dialogsAdapter: DialogsAdapter2
    private lateinit var recyclerView: RecyclerView
    private lateinit var mergeAdapter: RecyclerViewMergeAdapter
    private var recentChatsHeader: View? = null
    private var contactsHeader: View? = null
    private var noResultsLabel: TextView? = null
    private var searchFailedHeader: View? = null
    private var action: Int? = 0
    /**
     * Created on the first getPresenter call through PresenterFactory, so one presenter serves
     * this activity instance for its whole life.
     */
    private val presenterLazy = lazy(PresenterFactory)

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(R.string.ForwardSelectionTitle)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_selection)

        // Registering as a lifecycle observer makes the lazy presenter exist before any other call
        // on it.
        lifecycle.addObserver(getPresenter())

        toolbar = findViewById(R.id.toolbar)
        fab = findViewById(R.id.fab)
        // The floating button is hidden here and never shown by this class.
        fab.hide()

        dialogId = intent.extras?.getString("dialogId")
        messageId = intent.extras?.getString("messageId")
        messageIds = intent.extras?.getStringArrayList("messagesIds")
        // getInt yields 0 when the key is absent; action is null only when the intent has no
        // extras at all.
        action = intent.extras?.getInt("action")
        // Saved state wins over the intent: after recreation all four values come from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            dialogId = savedInstanceState.getString("dialogId")
            messageId = savedInstanceState.getString("messageId")
            messageIds = savedInstanceState.getStringArrayList("messagesIds")
            action = savedInstanceState.getInt("action")
        }

        setupToolbar()

        recyclerView = findViewById(R.id.recyclerSelector)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        // The three headers are built once and inserted into the merge adapter later by onForward;
        // the third uses the error layout and also captures noResultsLabel.
        recentChatsHeader = createLabelView(recyclerView, getString(R.string.ForwardRecentChatsLabel), false)
        contactsHeader = createLabelView(recyclerView, getString(R.string.ForwardContactsLabel), false)
        searchFailedHeader = createLabelView(recyclerView, getString(R.string.ForwardSearchFailedLabel), true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.new_group, menu)
        val item = menu?.findItem(R.id.search_chat)
        searchView = item?.actionView as SearchView
        searchView?.run {
            // The query listener is attached only while the field has focus, so only a focused
            // search field triggers searches.
            setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (hasFocus) {
                        searchView?.setOnQueryTextListener(queryListener)
                    } else {
                        searchView?.setOnQueryTextListener(null)
                    }
                }

            }
            )
        }
        searchView?.setOnCloseListener(SearchCloseListener)
        return true
    }

    private val queryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // Returning false leaves submit handling to the SearchView's default action.
            return false
        }

        override fun onQueryTextChange(query: String): Boolean {
            // Every text change starts a search; returning true marks the change as handled.
            getPresenter().searchContacts(query)
            return true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with setView in onStart; setView runs on every start, but detachView runs only at
        // destruction.
        getPresenter().detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var b = false
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed()
            b = true
        } else {
            b = super.onOptionsItemSelected(item)
        }
        return b
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dialogId", dialogId)
        outState.putString("messageId", messageId)
        outState.putStringArrayList("messagesIds", messageIds)
        // action is stored only when non-null; on restore a missing key reads as 0.
        action?.let {
            outState.putInt("action", it)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the view is registered again after each stop and restart.
        getPresenter().setView(this)
    }

    /**
     * Inflates a header row without attaching it to group. The normal layout gets title as its
     * text; the error layout ignores title and keeps its text view in noResultsLabel so
     * onForwardWithNote can fill in the query later.
     */
    private fun createLabelView(group: ViewGroup, title: String, error: Boolean): View? {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View?
        if (!error) {
            view = inflater.inflate(R.layout.item_list_label, group, false)
        } else {
            view = inflater.inflate(R.layout.item_list_forward_search_failed_hint, group, false)
        }

        if (view != null) {
            if (!error) {
                val label = view.findViewById<View>(R.id.title_tv) as TextView
                label.text = title
            } else {
                noResultsLabel = view.findViewById(R.id.no_results_label)
            }
        }

        return view
    }

    override fun onChatSelected(rallavikChat: RallavikChat) {
        // runOnUiThread lets this callback arrive on any thread while ChatActivity is still
        // started from the main thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                ChatActivity.start(this@ForwardSelectionActivity, rallavikChat)
            }

        })
    }

    override fun onForward(forwardList: ForwardList) {
        // The Int is a global row position in the merged list, header rows included, and is mapped
        // to an index inside dialogsAdapter; for example, with the recent-chats header at row 0,
        // row 3 maps to dialogsAdapter index 2.
        val dialogRowClickHandler: (viewType: Int) -> Unit = { position: Int ->
            val data = mergeAdapter.getPosSubAdapterInfoForGlobalPosition(position)
            val list = messageIds
            if (list != null && data != null) {
                val index = data.posInSubAdapter
                val item = dialogsAdapter.getItem(index)
                // Taps on rows whose chatType is -1 or 3 do nothing.
                if (item != null && item.chatType != -1 && item.chatType != 3) {
                    getPresenter().forwardMessages(item, list)
                }
            }
        }

        // Row taps go through dialogRowClickHandler; the per-index callback passed here is a
        // no-op.
        dialogsAdapter = DialogsAdapter2(dialogRowClickHandler, IgnoreDialogIndexCallback, true)

        // A tapped contact is turned into a chat. An existing chat found by jid is reused;
        // otherwise a new one is built with the account's own jid, registered in ChatManager2 and
        // marked not new before forwarding. Both paths need messageIds and dialogId to be
        // non-null, and the new-chat path also needs an account jid.
        val contactRowClickHandler: (viewType: Int) -> Unit = { position: Int ->
            val data = mergeAdapter.getPosSubAdapterInfoForGlobalPosition(position)
            if (data != null) {
                val index = data.posInSubAdapter
                val contact = contactsAdapter.getItem(index)
                if (contact != null) {
                    var chat = ChatManager2.getInstance().findChat(contact.jid)
                    if (chat != null) {
                        val list = messageIds
                        if (list != null) {
                            val dialogId = dialogId
                            if (dialogId != null) {
                                getPresenter().forwardMessages(chat, list)
                            }
                        }
                    } else {
                        val ownJid = SessionManager.getInstance().account?.jid
                        if (ownJid != null) {
                            val list = messageIds
                            if (list != null) {
                                val dialogId = dialogId
                                if (dialogId != null) {
                                    chat = RallavikChat.createChat(ownJid, contact)
                                    ChatManager2.getInstance().addChatWithParticipant(chat)
                                    chat.isNewDialog = false
                                    getPresenter().forwardMessages(chat, list)
                                }
                            }
                        }
                    }
                }
            }
        }
        contactsAdapter = ContactsAdapter2(contactRowClickHandler, IgnoreContactIndexCallback)
        // Stable IDs let the RecyclerView keep row identity across setContacts refreshes.
        contactsAdapter.setHasStableIds(true)

        mergeAdapter = RecyclerViewMergeAdapter()
        // Fills both adapters with the initial lists before they join the merge adapter; the empty
        // query only affects the no-results text. onForwardWithNote relies on both lateinit
        // adapters assigned above, so calling it before onForward would fail.
        onForwardWithNote(forwardList, "")
        // Row order is fixed: recent-chats header, dialogs, contacts header, contacts, then the
        // search-failed hint; the position mapping in both click handlers depends on it.
        mergeAdapter.addView(recentChatsHeader)
        mergeAdapter.addAdapter(dialogsAdapter)
        mergeAdapter.addView(contactsHeader)
        mergeAdapter.addAdapter(contactsAdapter)
        mergeAdapter.addView(searchFailedHeader)

        recyclerView.adapter = mergeAdapter
    }


    override fun onForwardWithNote(forwardList: ForwardList, query: String) {
        // Headers change only when contacts is non-null, and the dialog-related changes also need
        // dialogs to be non-null; the adapters are refreshed independently below. For example, 0
        // contacts and 2 dialogs hide the contacts header, show the recent-chats header and hide
        // the hint, while 0 of each hides both headers and shows the hint with the query inserted.
        val forwardContacts = forwardList.contacts
        if (forwardContacts != null) {
            if (forwardContacts.isEmpty()) {
                contactsHeader?.makeGone()
            } else {
                contactsHeader?.makeVisible()
                searchFailedHeader?.makeGone()
            }

            forwardList.dialogs?.let {
                if (it.isEmpty()) {
                    recentChatsHeader?.makeGone()
                } else {
                    recentChatsHeader?.makeVisible()
                    searchFailedHeader?.makeGone()
                }

                if (forwardContacts.isEmpty() && it.isEmpty()) {
                    noResultsLabel?.text = String.format(getString(R.string.ForwardSearchFailedLabel), query)
                    contactsHeader?.makeGone()
                    recentChatsHeader?.makeGone()
                    searchFailedHeader?.makeVisible()
                }
            }
        }

        forwardList.dialogs?.let {
            dialogsAdapter.setItems(it)
        }

        forwardList.contacts?.let {
            contactsAdapter.setContacts(it)
        }

    }


    /**
     * The dialog lists every error message as a row whose taps do nothing. It can't be dismissed
     * by back or an outside touch, and its positive button makes the presenter show rallavikChat.
     */
    override fun onRecipientsChosen(errorChatMessage: ArrayList<String>, rallavikChat: RallavikChat) {
        runOnUiThread(object : Runnable {
            override fun run() {
                val builder = AlertDialog.Builder(this@ForwardSelectionActivity)
                builder.setTitle(R.string.title_error_forward_messages)
                builder.setItems(errorChatMessage.toTypedArray(), NoOpDialogClickListener)
                builder.setCancelable(false)
                builder.setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        getPresenter().showChat(rallavikChat)
                    }

                })
                builder.create().show()
            }

        })
    }

    private fun getPresenter(): ForwardMessagePresenter {
        return presenterLazy.value
    }
}
