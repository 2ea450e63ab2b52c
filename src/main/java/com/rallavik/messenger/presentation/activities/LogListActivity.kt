/*
 * Shows the chat log files kept in the app's external files directory as a list, and opens
 * LogActivity for the one the user taps. onCreate sets up the toolbar, calls
 * LogFileScheduler.runCleanup, reads the directory once and hands the names to LogListAdapter, and
 * the list is not refreshed afterwards. The toolbar's up arrow goes through onOptionsItemSelected
 * to onBackPressed.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.LogFileScheduler
import com.rallavik.messenger.logging.LogListAdapter
import java.io.File

class LogListActivity : BaseActivity() {

    private fun refreshSession() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.show()
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_log_layout)
        refreshSession()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_logs)
        recyclerView.layoutManager = LinearLayoutManager(this)

        LogFileScheduler.runCleanup()


        val logFiles = arrayListOf<String>()

        // getExternalFilesDir can return null when shared storage is unavailable, and the list
        // then stays empty.
        val externalFilesDir: File? =
            applicationContext.getExternalFilesDir(null)
        if (externalFilesDir != null) {
            // Only plain files whose name contains "-logs_chat" are kept, and only the bare name
            // is stored, not the full path.
            logFiles += externalFilesDir.listFiles().filter { file ->
                file.isFile && file.name.contains("-logs_chat")
            }.map {
                it.name
            }
        }

        val adapter = LogListAdapter(logs = logFiles) {
            // The name handed to the adapter callback goes to LogActivity under the key
            // extra_filepath.
            startActivity(Intent(this, LogActivity::class.java).apply {
                putExtra("extra_filepath", it)
            })
        }

        recyclerView.adapter = adapter

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {

    }

}
