/*
 * Shows a log file stored under the app's external files directory, loading it on a background
 * thread while a progress bar is visible. The relative path comes from the "extra_filepath" extra,
 * and the menu forwards it under the same key to UploadLogActivity. The file is read through
 * ReverseLineInputStream into a StringBuilder, which is then posted to the TextView on the UI
 * thread. The menu also opens UploadsHistoryActivity.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.rallavik.messenger.R
import com.rallavik.messenger.utils.ReverseLineInputStream

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date

class LogActivity : BaseActivity() {

    companion object {
        private val TAG = LogActivity::class.java.simpleName
    }

    private var logView: TextView? = null
    private var logBuilder: StringBuilder? = null
    /**
     * Relative to getExternalFilesDir(null), not an absolute path.
     */
    private var filePath: String? = null
    private var progressBar: ProgressBar? = null
    private var loadThread: Thread? = null


    // Sets up the toolbar with an up button.
    private fun checkPasscodeLock() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_layout)
        checkPasscodeLock()
        // The !! throws if the activity is started without extras; on recreation, a saved-state
        // value under the same key overrides the intent value.
        filePath = intent.extras!!.getString("extra_filepath")
        savedInstanceState?.getString("extra_filepath")?.let { filePath = it }
        logView = findViewById(R.id.textViewLog)
        progressBar = findViewById(R.id.progressBar)
        progressBar!!.visibility = View.VISIBLE
        // Reading happens off the main thread, and views are touched only inside runOnUiThread.
        loadThread = Thread {
            logBuilder = StringBuilder()

            val date = DateFormat.format("yyyy-MM-dd", Date()) as String
            val dir = getExternalFilesDir(null)

            try {
                // If the external directory is null, File resolves the path on its own instead of
                // under a parent directory.
                val logFile = File(dir, filePath)
                val bufferedReader = BufferedReader(InputStreamReader(ReverseLineInputStream(logFile)))
                bufferedReader.use { reader ->
                    reader.lineSequence().forEach {
                        logBuilder!!.append(it)
                        logBuilder!!.append('\n')
                    }
                }
                bufferedReader.close()
            } catch (e: IOException) {
                // Errors are only logged; the UI update below still runs and shows whatever lines
                // were read, possibly none.
                Log.e(TAG, "run: ", e)

            } catch (e: NullPointerException) {
                Log.e(TAG, "run: ", e)

            }

            runOnUiThread { logView!!.text = logBuilder!!.toString(); progressBar!!.visibility = View.GONE }

        }
        loadThread!!.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Clearing first drops anything the superclass added, so the menu holds exactly these two
        // items.
        menu.clear()
        val uploadLogMenuItem = menu.add(0, R.id.upload_log_item, Menu.NONE,
                R.string.LogTitleUploadLog)
        uploadLogMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        uploadLogMenuItem.setIcon(R.drawable.cloud_upload)
        menu.add(0, R.id.uploads_history, Menu.NONE, R.string.LogTitleUploadsHistory)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests an interrupt of the loader thread when the screen is destroyed.
        loadThread?.interrupt()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.upload_log_item -> {
                val intent = Intent(this, UploadLogActivity::class.java)
                // Passes the same relative path on, under the key this activity reads.
                intent.putExtra("extra_filepath", filePath)
                startActivity(intent)
                return true
            }
            R.id.uploads_history -> {
                val intent = Intent(this, UploadsHistoryActivity::class.java)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
