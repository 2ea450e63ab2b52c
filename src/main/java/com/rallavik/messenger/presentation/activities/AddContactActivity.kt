/*
 * Shows one contact loaded from the server for a given JID, with fields hidden according to a
 * sharing bitmask, and adds it to the XMPP roster when the user confirms. start passes the JID and
 * bitmask as extras. onCreate loads the user into contacts and records the sharing flags in the
 * JID info database. The done action then asks XmppRosterManager for the roster and adds each
 * listed contact only if its first JID's bare form is not already present.
 */
package com.rallavik.messenger.presentation.activities

import com.rallavik.messenger.contacts.model.Contact2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.contacts.ContactsAdapter
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.UserApiResponse
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.XmppRosterManager
import org.jxmpp.jid.impl.JidCreate

class AddContactActivity : BaseActivity() {
    companion object {
        fun start(context: Context, jid: String, config: Int) {
            val intent = Intent(context, AddContactActivity::class.java)
            intent.putExtra("extra_jid", jid)
            intent.putExtra("extra_config", config)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the loaded users. The done action iterates over it, so it stays empty if loading
     * fails.
     */
    val contacts = ArrayList<UserApiResponse>()
    private lateinit var adapter: ContactsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contacts)

        setupSession()

        // Required: the later jid!! throws if start was bypassed without this extra.
        val jid = intent.getStringExtra("extra_jid")

        // Shared fields of the contact: 0x04 last name, 0x08 phone, 0x10 e-mail
        val config = intent.getIntExtra("extra_config", 1)

        // The adapter is created before the load starts because the callback hands it the list.
        adapter = ContactsAdapter()

        findViewById<RecyclerView>(ViewIds.recyclerSelectedContacts).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerSelectedContacts).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerSelectedContacts).addItemDecoration(ListDividerDecoration(this))
        findViewById<RecyclerView>(ViewIds.recyclerSelectedContacts).adapter = adapter
        ApiManager.getInstance().getContact(jid!!, SessionManager.SessionHolder.getInstance().cachedMode, object : ApiManager.LoadUserCallback {
            // The masks blank every field whose bit is absent. For example, config 0x0C keeps last
            // name (0x04) and phone (0x08), but 0x0C and 0x10 is 0, so email is cleared. The
            // default of 1 clears all three. Phone uses "0" rather than an empty string.
            // contacts[0] is the user just added only while the list held nothing before.
            override fun onUserLoaded(user: UserApiResponse) {
                contacts.add(user)
                if (config and 0x04 != 0x04)
                    contacts[0].lastName = ""
                if (config and 0x10 != 0x10)
                    contacts[0].email = ""
                if (config and 0x08 != 0x08)
                    contacts[0].mobilePhone = "0"

                // Stores the received mask unchanged for this JID, and a fixed 0x07 for what this
                // side shares.
                ChatDatabase.getJidInfoDatabase().setInfoTheirShare(jid, config)
                ChatDatabase.getJidInfoDatabase().setInfoIShare(jid, 0x07)

                adapter.setContacts(contacts)
            }

            // Nothing is shown or stored, so done will add no contact.
            override fun onDataNotAvailable() {
            }
        })
    }

    private fun setupSession() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.AddContactsTitleActivity)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val addItem = menu.add(Menu.NONE, R.id.done, Menu.NONE, R.string.AddContactDone)
        addItem.setIcon(R.drawable.ic_check_white_18dp)
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                // The roster is refreshed only with a network connection; without one, nothing is
                // added and a toast is shown instead.
                if (ChatUtils.isNetworkConnected()) {
                    XmppRosterManager.getInstance().refresh()
                    for (contact in contacts) {
                        // Local callback class so each roster query captures its own contact. It
                        // compares bare JID strings, so resources are ignored.
                        class DuplicateContactCheck: (ArrayList<Contact2>) -> Unit {
                            override fun invoke(roster: ArrayList<Contact2>) {
                                //comprobar que el jid a añadir no exista en el roster consultado
                                val existingContact = roster.firstOrNull { it.jid.getBareJidString() == JidCreate.entityBareFrom(contact.jids?.get(0)?.jid).asEntityBareJidString() }
                                if(existingContact == null) {
                                    XmppRosterManager.getInstance().addContact(contact, true)
                                } else {
                                    Toast.makeText(this@AddContactActivity, R.string.ContactAlreadyAdded, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        // One roster query per contact, each with its own duplicate check.
                        XmppRosterManager.getInstance().getContacts(DuplicateContactCheck())
                    }
                } else {
                    Toast.makeText(this@AddContactActivity, this@AddContactActivity.applicationContext.getString(R.string.AddContactNoConnection), Toast.LENGTH_SHORT).show()
                }
                // Closes the screen on both branches, right after dispatching the roster requests.
                finish()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
