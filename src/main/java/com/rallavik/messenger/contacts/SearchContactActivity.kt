/*
 * Lets the user search users by name, pick some of the results and pass them to
 * AddContactsActivity. A search starts from an intent extra or on each text change. It clears the
 * list and selection, shows the progress bar and calls ApiManager.search. Results come back later
 * as EventBus events, which this activity receives only between onResume and onPause. Results
 * already in the XMPP roster, and the own account, are removed before they reach the adapter. The
 * floating button collects the rows marked in the MultiSelector.
 */
package com.rallavik.messenger.contacts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.ContactsApiResponseList
import com.rallavik.messenger.eventbus.ContactsSearchCanceled
import com.rallavik.messenger.eventbus.ContactsSearchFailed
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.xmpp.XmppRosterManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.bignerdranch.android.multiselector.MultiSelector

class SearchContactActivity : BaseActivity() {

    companion object {
        /**
         * Key of the optional intent extra holding the first search text.
         */
        const val EXTRA_CONTACT_NAME = "extra_contact_name"
    }

    private lateinit var adapter: UserContactsAdapter
    /**
     * Given to the adapter at creation. It is cleared, with the adapter notified, before each new
     * search.
     */
    private var results = ArrayList<UserApiResponse>()
    private var selected = ArrayList<UserApiResponse>()
    /**
     * Tracks selected rows by position. It is cleared whenever a new search starts, so selections
     * never carry over between queries.
     */
    private val selectionTracker = MultiSelector()
    private lateinit var progressBar : ProgressBar
    private lateinit var failText : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_contact)

        val nameView = findViewById<EditText>(R.id.contactName)
        val recyclerView = findViewById<RecyclerView>(R.id.searchRecyclerSelector)
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        progressBar = findViewById(R.id.search_progress)
        failText = findViewById(R.id.search_failure)

        val extras = intent.extras

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.SearchContactTitleActivity)
        }

        adapter = UserContactsAdapter(results, selectionTracker)

        recyclerView.apply {
            setHasFixedSize(true)
            setMotionEventSplittingEnabled(false)
            layoutManager = LinearLayoutManager(baseContext)
            addItemDecoration(ListDividerDecoration(this@SearchContactActivity))
            adapter = this@SearchContactActivity.adapter
        }

        // The text watcher is added only further down, so this setText does not start a second
        // search. A missing extra searches for an empty string.
        if (extras != null) {
            val name = extras.getString(EXTRA_CONTACT_NAME) ?: ""
            nameView.setText(name)
            results.clear()
            adapter.notifyDataSetChanged()
            selectionTracker.clearSelections()
            progressBar.visibility = View.VISIBLE
            failText.visibility = View.GONE
            ApiManager.getInstance().search(name.trim(), SessionHolder.getInstance().cachedMode)
        }

        recyclerView.itemAnimator = SearchContactItemAnimator()

        fab.setOnClickListener {
            // Rebuilt on each click so selections from an earlier click are not added twice.
            selected = ArrayList()
            results.indices.filter { selectionTracker.isSelected(it, 0L) }
                    .map { results[it] }.forEach { selected.add(it) }
            if (selected.size > 0) {
                // The activity finishes after handing over, so Back does not return to the search
                // screen.
                AddContactsActivity.start(this, selected)
                finish()
            } else {
                // With nothing selected, the user gets a long toast and stays on the screen.
                Toast.makeText(this, R.string.SearchContactActivityToastAddUser, Toast.LENGTH_LONG).show()
            }

        }

        nameView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit, so typing "anna" issues four searches: "a", "an", "ann" and
            // "anna".
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                results.clear()
                adapter.notifyDataSetChanged()
                selectionTracker.clearSelections()
                progressBar.visibility = View.VISIBLE
                failText.visibility = View.GONE
                ApiManager.getInstance().search(s.toString().trim(), SessionHolder.getInstance().cachedMode)
            }
        })

    }

    override fun onPause() {
        // While paused the activity is unregistered, so search results posted in that time never
        // reach it.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws if the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Delivered on the main thread, so the views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun responseFailed(contactEvent: ContactsSearchFailed) {
        progressBar.makeGone()
        failText.text = ApplicationSingleton.instance.getString(R.string.SearchContactNoConnection)
        failText.makeVisible()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun responseList(contactEvent: ContactsApiResponseList) {
        progressBar.visibility = View.GONE
        // An empty answer shows the failure text but still runs the filtering below, which leaves
        // the adapter empty.
        if (contactEvent.list.size <= 0) {
            failText.text = ApplicationSingleton.instance.getString(R.string.SearchContactErrorSearchFailed)
            failText.visibility = View.VISIBLE
        }

        val uniqueList = ArrayList<UserApiResponse>()
        val searchResults = contactEvent.list

        // Leave out users already in the roster and the own account
        XmppRosterManager.getInstance().getContacts { contactList ->
            if (contactList.size > 0) {
                // The own-account test sits inside the find lambda, so for the own account find
                // returns the first roster entry and the result is dropped. For example, roster
                // [a, b] and results [a, c, self] give [c].
                for (predicted in searchResults) {
                    if (contactList.find { predicted.jid?.jid == it.jid.getBareJidString() ||
                                    predicted.jid?.jid == SessionHolder.getInstance().account?.jid?.getBareJidString()} == null) {

                        uniqueList.add(predicted)
                    }
                }
            } else {
                // With an empty roster only the own account is left out.
                uniqueList.addAll(searchResults.filter {
                    it.jid?.jid != SessionHolder.getInstance().account?.jid?.getBareJidString()
                })
            }
            // The list shown is uniqueList, filtered by roster and own account. Results are
            // replaced as a whole, not merged.
            adapter.replaceEntries(uniqueList)
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchCanceled(event: ContactsSearchCanceled) {
        // Cancelling only hides the progress bar; the list and any failure text stay as they were.
        progressBar.makeGone()
    }
}
