/*
 * Shows a list of users passed in the launching intent and, when the done action is tapped, adds
 * each of them to the XMPP roster. start() packs the list into the intent under the companion key,
 * onCreate() reads it back into selectedContacts and binds it to a ContactsAdapter in a vertical,
 * divided recycler, and onOptionsItemSelected() walks the same list to add the contacts. Without a
 * network connection only a short toast is shown and nothing is added; the screen closes in both
 * cases.
 */
package com.rallavik.messenger.contacts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.XmppRosterManager
import kotlinx.android.synthetic.main.activity_add_contacts.*

/**
 * Activity which displays the selected contacts
 * Has option to approve adding them to the contact list
 */
class AddContactsActivity : BaseActivity() {
    // Holds both the list shown in the recycler and the users added to the roster on done;
    // onCreate replaces it with the list read from the intent.
    private var selectedContacts = ArrayList<UserApiResponse>()
    private lateinit var adapter: ContactsAdapter

    companion object {
        private var extraKey = "selectedContactsArray"

        /**
         * start() stores the list under this key and onCreate() reads it back with it, so both
         * sides must go through this same accessor.
         */
        fun getExtraKey() = extraKey

        /**
         * Method for launching this activity
         */
        fun start(context: Context, selectedItems: ArrayList<UserApiResponse>) {
            val mainIntent = Intent(context, AddContactsActivity::class.java)
            mainIntent.putExtra(getExtraKey(), selectedItems)
            context.startActivity(mainIntent)
        }
    }

    /**
     * Sets toolbar
     */
    private fun checkPasscodeLock() {
        // Installs the layout's toolbar as the action bar with an up arrow and the add-contacts
        // title; it needs setContentView to have run first so the toolbar view exists.
        setSupportActionBar(toolbar)
        supportActionBar?.apply{
            setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.setTitle(R.string.AddContactsTitleActivity)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras at all the activity closes before inflating its layout, so the adapter is
        // never created on that path.
        if (intent.extras == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_add_contacts)
        checkPasscodeLock()
        // A missing or null extra falls back to an empty list, which leaves the recycler empty and
        // makes done add nothing.
        this.selectedContacts = (intent.getSerializableExtra(getExtraKey()) as ArrayList<UserApiResponse>?
                ?: arrayListOf())
        adapter = ContactsAdapter()
        adapter.setContacts(selectedContacts)
        recyclerSelectedContacts.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerSelectedContacts.layoutManager = mLayoutManager
        recyclerSelectedContacts.addItemDecoration(ListDividerDecoration(this))
        recyclerSelectedContacts.adapter = this.adapter
        adapter.setContacts(selectedContacts)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item = menu.add(0, R.id.done, 0, R.string.AddContactsDone)
        item.setIcon(R.drawable.ic_check_white_18dp)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.done -> {
                // check connection
                if (ChatUtils.helpers.isNetworkConnected()) {
                    // The roster is refreshed once before the loop, then each selected user is
                    // passed to addContact with false as the second argument.
                    XmppRosterManager.getInstance().refresh()
                    for (selectedContact in selectedContacts) {
                        XmppRosterManager.getInstance().addContact(selectedContact, false)
                    }
                } else {
                    // The toast is built on the application context, so it does not depend on this
                    // activity, which finishes just below.
                    Toast.makeText(
                            ApplicationSingleton.getInstance(),
                            ApplicationSingleton.getInstance().getString(R.string.AddContactNoConnection), Toast.LENGTH_SHORT).show()
                    this.finish()
                }
                this.finish()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
