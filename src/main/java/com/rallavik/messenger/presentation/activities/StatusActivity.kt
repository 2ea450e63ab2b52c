/*
 * Lets the user edit a status text of up to 70 characters, prefilled from GeneralPreferences and
 * pickable from a list of preset strings. Tapping a preset only fills the input. The save menu
 * item stores the trimmed text through SessionManager and closes the screen, but only while the
 * network is connected and the text is not blank.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.rallavik.messenger.R
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.ChatUtils

class StatusActivity : BaseActivity() {
    private lateinit var rootLayout: CoordinatorLayout
    private lateinit var statusInput: EditText
    private lateinit var statusList: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        rootLayout = findViewById(R.id.layout_container)
        statusInput = findViewById(R.id.edit_status)
        statusInput.setText(GeneralPreferences.instance.getStatus())
        // Selects the whole existing status so that typing replaces it.
        statusInput.setSelection(0, GeneralPreferences.instance.getStatus().length)
        // Assigning the array replaces any filters from the layout with this single length filter;
        // pasted or longer text is cut at 70 characters.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(70)
        statusInput.filters = filterArray

        refreshSession()

        statusList = findViewById(R.id.list_status)
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.status))
        statusList.adapter = adapter
        // setText also passes through the length filter, so a preset longer than 70 characters
        // would be cut.
        statusList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val text = statusList.getItemAtPosition(position) as String
            statusInput.setText(text)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.status, menu)
        return true
    }

    /**
     * Only sets up the toolbar as the action bar, with an up button and the screen title.
     */
    private fun refreshSession() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            show()
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setTitle(R.string.StatusActivityTitle)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // While offline nothing is saved and nothing is shown, yet the item still counts as
            // handled.
            R.id.action_save -> if (ChatUtils.helpers.isNetworkConnected()) {
                val status = statusInput.text.toString()
                // Whitespace-only input is treated as empty and is not stored.
                if (status.isNotBlank()) {
                    // Example: "  busy  " is stored as "busy".
                    SessionManager.SessionHolder.instance.setStatus(status.trim())
                    Toast.makeText(this, getString(R.string.StatusUpdated), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Snackbar.make(rootLayout, "Ingresa un texto", Snackbar.LENGTH_SHORT).show()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Home and save are both consumed here; other items go to the superclass.
        return true
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, StatusActivity::class.java)
            context.startActivity(intent)
        }
    }
}
