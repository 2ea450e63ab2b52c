/*
 * Lets the user pick contacts to add to a dialog whose id arrives as an intent extra and survives
 * recreation through the saved state. The activity builds a presenter for that id and gets it back
 * through onResult, which stores and starts it; until then every presenter call is skipped. Search
 * text, list taps and the floating button are forwarded to the presenter. The presenter drives the
 * screen back through the ChatListView callbacks, which toggle the list, the no-matches
 * placeholder, the counter and the button, or close the screen.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.adapter.ContactAdapter as AddParticipantAdapter
import com.rallavik.messenger.chat.presentation.presenters.AddParticipantsPresenter as AddParticipantPresenter
import com.rallavik.messenger.chatview.ChatListView
import com.rallavik.messenger.chatview.ChatViewListener
import com.rallavik.messenger.chatview.ContactSelection
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

class AddParticipantActivity : BaseActivity(), ChatListView, AddParticipantAdapter.OnItemSelectedListener {

    /**
     * Null until onResult supplies it, and it stays null when no dialog id is known, so the safe
     * calls below then do nothing.
     */
    private var presenter: ChatViewListener? = null
    private var toolbar: Toolbar? = null
    private var dialogId: String? = null
    private lateinit var placeholderNoMatches: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var floatingActionButton: FloatingActionButton
    private lateinit var countParticipant: TextView
    /**
     * The adapter is created on first access, which happens in onCreate when it is attached to the
     * list.
     */
    private val adapterLazy: Lazy<AddParticipantAdapter> = lazy { AddParticipantAdapter() }

    private val queryListener = object : SearchView.OnQueryTextListener {
        // Returning false leaves submission to the SearchView's default handling.
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }

        // Every edit, including clearing the text, is sent to the presenter; returning true marks
        // the change as handled.
        override fun onQueryTextChange(query: String): Boolean {
            presenter?.onTextChanged(query)
            return true
        }
    }

    /**
     * Shows the placeholder and hides the floating button without changing the list's visibility.
     */
    override fun showChatList() {
        placeholderNoMatches.makeVisible()
        floatingActionButton.hide()
    }

    /**
     * The count text comes preformatted from the presenter and is shown together with the floating
     * button.
     */
    override fun showChatTitle(count: String) {
        floatingActionButton.show()
        countParticipant.makeVisible()
        countParticipant.setText(count)
    }

    /**
     * An empty result closes the screen.
     */
    override fun showChatEmpty() {
        finish()
    }

    /**
     * This makes the list visible and hides the no-matches placeholder; scrollToTop does the
     * opposite.
     */
    override fun hideChatList() {
        recycler.makeVisible()
        placeholderNoMatches.makeGone()
    }

    override fun scrollToTop() {
        placeholderNoMatches.makeVisible()
        recycler.makeGone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_selection)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
            .also {
                setSupportActionBar(it)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it?.setTitle(R.string.AddParticipantTitleSelectChat)
            }
        val placeholderAddContact: TextView = findViewById(R.id.placeholderAddContact)
        countParticipant = findViewById(R.id.text_count)
        placeholderNoMatches = findViewById(R.id.placeholderTextView)
        recycler = findViewById<RecyclerView>(R.id.recyclerSelector)
        floatingActionButton = findViewById(R.id.fab)
        // The saved state, when present, overrides the intent extra, so a recreated activity keeps
        // the dialog it was opened for.
        dialogId = intent.extras?.getString(AddParticipantActivity.EXTRA_DIALOG)
        savedInstanceState?.let {
            dialogId = it.getString(AddParticipantActivity.EXTRA_DIALOG)
        }
        recycler.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        recycler.addItemDecoration(ListDividerDecoration(this))
        recycler.adapter = adapter
        // Copied into a local so the null check allows the smart cast; without an id no presenter
        // is built and the screen does not respond to input.
        val id = dialogId
        if (id != null){
            AddParticipantPresenter(this,id)
        }
        // Tapping the button hides the counter and the button itself before telling the presenter
        // to detach.
        floatingActionButton.setOnClickListener {
            countParticipant.makeGone()
            floatingActionButton.hide()
            presenter?.onDetach()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dialogs, menu)
        // The shared menu's documents entry is not used on this screen.
        menu?.findItem(R.id.documents)?.isVisible = false
        menu?.findItem(R.id.search_chat)?.actionView
            .let { it as SearchView }
            .also { it.setOnQueryTextListener(queryListener) }
            .also {
                // Returning false lets the SearchView perform its default close after the
                // presenter is re-attached.
                it.setOnCloseListener {
                    presenter?.onAttach()
                    false
                }
            }
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the restore in onCreate, so the dialog id outlives recreation.
        outState.putString(AddParticipantActivity.EXTRA_DIALOG, dialogId)
    }

    override fun refreshChats() {
        floatingActionButton.hide()
        countParticipant.makeGone()
    }

    /**
     * The selection listener is set again on each update, before the new contacts are handed to
     * the adapter.
     */
    override fun updateChats(contacts: ArrayList<ContactSelection>) {
        adapter.setOnItemSelectedListener(this)
        adapter.setContacts(contacts)
    }

    /**
     * Storing the presenter before start runs makes the forwarding methods live by the time the
     * presenter begins calling back.
     */
    override fun onResult(presenter: ChatViewListener) {
        this.presenter = presenter
        presenter.start()
    }

    override fun onItemSelected(position: Int) {
        presenter?.onPositionChanged(position)
    }

    override fun showChats(arrayList: ArrayList<ContactSelection>) {
        adapter.setContacts(arrayList)
    }

    private val adapter: AddParticipantAdapter
        get() = adapterLazy.value

    companion object {
        @Suppress("MemberVisibilityCanPrivate")
        const val EXTRA_DIALOG = "dialogId"

        /**
         * Entry point; the id is stored under EXTRA_DIALOG, which onCreate reads.
         */
        fun start(context: Context, id: String) {
            val intent =
                Intent(context, AddParticipantActivity::class.java).putExtra(AddParticipantActivity.EXTRA_DIALOG, id)
            context.startActivity(intent)
        }
    }
}
