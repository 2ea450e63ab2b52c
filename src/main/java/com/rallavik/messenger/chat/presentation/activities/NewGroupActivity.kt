/*
 * Lets the user name a new group and pick its participants, handing every decision to the object
 * held in mPresenter and switching the views in response to its callbacks. The callbacks select
 * one of several screen states: busy, no contacts, no search matches, missing name, or a created
 * chat that opens ChatActivity. Contact rows, search text, search close and the floating button
 * all forward their input to mPresenter. onResume calls start on it, so onResult must have stored
 * it by then.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.presenters.GroupCreationPresenter
import com.rallavik.messenger.chatview.ChatSettingsPresenter
import com.rallavik.messenger.chatview.ChatSettingsView
import com.rallavik.messenger.chatview.SelectableContact
import com.rallavik.messenger.chat.adapter.ContactListAdapter
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.utils2.textAsString
import java.lang.ref.WeakReference

class NewGroupActivity : BaseActivity(), ChatSettingsPresenter {
    /**
     * Assigned only in onResult; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: ChatSettingsView
    private lateinit var groupNameInputLayout: TextInputLayout
    private lateinit var roomName: EditText
    private lateinit var progressView: ProgressBar
    private lateinit var floatingActionButton: FloatingActionButton
    private lateinit var recycler: androidx.recyclerview.widget.RecyclerView
    private lateinit var placeHolder: TextView
    private lateinit var adapter: ContactListAdapter
    /**
     * Set once onSettingsDone reports no contacts and read only in onCreateOptionsMenu, so it
     * hides the search action only in a menu created after that.
     */
    private var noContacts = false
    private val queryListener = SearchQueryListener()

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, NewGroupActivity::class.java)

            context.startActivity(intent)
        }
    }

    inner class SearchQueryListener : SearchView.OnQueryTextListener {
        /**
         * Each keystroke sends the whole current query to the presenter, and returning true marks
         * the change as handled.
         */
        override fun onQueryTextChange(query: String): Boolean {
            this@NewGroupActivity.mPresenter.showSettingsTitle(query)

            return true
        }

        /**
         * Returning false leaves submit to the SearchView's default handling, since filtering
         * already follows every text change.
         */
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }
    }

    private fun refreshSession() {
        groupNameInputLayout = findViewById(R.id.group_name_text_input_layout)
        roomName = findViewById(R.id.roomName)
        progressView = findViewById(R.id.progressBar)
        floatingActionButton = findViewById(R.id.fab)
        recycler = findViewById(R.id.recyclerSelector)
        placeHolder = findViewById(R.id.placeholderTextView)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val manager = LinearLayoutManager(this)

        this.setSupportActionBar(toolbar)

        this.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.new_Group)
            setSubtitle(R.string.add_participant)
        }

        // A fixed size lets the list skip relaying itself out when items change, and turning
        // splitting off keeps one multi-touch gesture from reaching two rows at once.
        recycler.setHasFixedSize(true)
        recycler.setMotionEventSplittingEnabled(false)
        recycler.layoutManager = manager
        recycler.addItemDecoration(ListDividerDecoration(this))

        // Starts empty, and showSettingsItems fills it later; each row event is passed on to the
        // presenter's setSettingsListener.
        adapter = ContactListAdapter({ mPresenter.setSettingsListener(it) }, ArrayList())

        recycler?.makeVisible()

        placeHolder?.makeGone()

        recycler.adapter = adapter

        roomName?.makeVisible()
    }

    /**
     * Busy state: hiding the button stops further submits while the presenter works.
     */
    override fun onSettingsShown() {
        progressView?.makeVisible()

        floatingActionButton.hide()
    }

    override fun onSettingsHidden() {
        finish()
    }

    /**
     * Restores the button and hides progress so the user can change the selection and submit
     * again, then shows the select-contacts error toast.
     */
    override fun onSettingsSave() {
        floatingActionButton.show()

        progressView?.makeGone()

        Toast.makeText(ApplicationSingleton.instance, R.string.ErrorSelectContacts, Toast.LENGTH_LONG).show()
    }

    /**
     * Wrapped in runOnUiThread so the presenter may call it from any thread; finishing after
     * starting ChatActivity drops this screen from the back stack.
     */
    override fun bindSettingsChat(rallavikChat: RallavikChat) {
        runOnUiThread {
            (this@NewGroupActivity.progressView)?.makeGone()

            ChatActivity.start(this@NewGroupActivity, rallavikChat)

            finish()
        }
    }

    /**
     * Missing-name state: the error text appears under the group name field, and the button comes
     * back for another try.
     */
    override fun onSettingsReset() {
        floatingActionButton.show()

        progressView?.makeGone()

        groupNameInputLayout.error = getString(R.string.NewGroupErrorFieldRequired)
    }

    /**
     * Normal list state; disabling the error clears any message left by onSettingsReset.
     */
    override fun onSettingsLoad() {
        recycler?.makeVisible()

        roomName?.makeVisible()

        placeHolder?.makeGone()

        groupNameInputLayout.isErrorEnabled = false

        groupNameInputLayout.isHintEnabled = false
    }

    /**
     * No-matches state for a search: the name field is hidden along with the list, and the
     * placeholder says nothing matched.
     */
    override fun onSettingsRefresh() {
        recycler?.makeGone()

        placeHolder.text = resources.getString(R.string.search_nomatchesfound)

        placeHolder?.makeVisible()

        roomName?.makeGone()

        groupNameInputLayout.isErrorEnabled = false

        groupNameInputLayout.isHintEnabled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_group)

        // The constructed object is not kept here; mPresenter is set only when onResult is called.
        GroupCreationPresenter(WeakReference(this))

        // Views must be bound before the click listener below reads floatingActionButton.
        refreshSession()

        floatingActionButton.setOnClickListener {
            // Surrounding spaces are dropped, so "  Team " is sent as "Team" and a blank name
            // becomes an empty string.
            mPresenter.showSettingsError(roomName.textAsString().trim())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater = menuInflater

        // Once there are no contacts, the search action is left out of the menu.
        if (!noContacts) {
            menuInflater.inflate(R.menu.new_group, menu)

            val searchView: SearchView = menu?.findItem(R.id.search_chat)?.actionView as SearchView

            searchView.setOnQueryTextListener(queryListener)

            // Returning false keeps the SearchView's default close behaviour after the presenter
            // has been told.
            searchView.setOnCloseListener {
                mPresenter.closeSettings()

                false
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            android.R.id.home -> {
                ChatUtils.hideKeyboard(roomName)

                onBackPressed()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first, so the presenter starts again whenever the
        // screen returns.
        mPresenter.start()

        ChatUtils.hideKeyboard(roomName)
    }

    /**
     * No-contacts state: the name field, button and progress are hidden, leaving only the
     * placeholder message.
     */
    override fun onSettingsDone() {
        noContacts = true

        placeHolder.text = resources.getString(R.string.NewGroupNoContacts)

        placeHolder?.makeVisible()

        progressView?.makeGone()

        floatingActionButton.hide()

        groupNameInputLayout?.makeGone()
    }

    override fun onResult(presenter: ChatSettingsView) {
        this.mPresenter = presenter
    }

    override fun showSettingsItems(contacts: ArrayList<SelectableContact>) {
        adapter.setItems(contacts)
    }
}
