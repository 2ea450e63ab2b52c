package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.network.LogUploader
import com.rallavik.messenger.network.ResultCallback
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import org.jetbrains.anko.doAsync
import java.io.File
import com.rallavik.messenger.R

/**
 * Uploads one log file from the app's external files directory and shows the id returned for it.
 */
class UploadLogActivity : BaseActivity(), ResultCallback {

    private lateinit var progressBar: ProgressBar

    private lateinit var logTextView: TextView

    private lateinit var filePath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_log_layout)
        logTextView = findViewById(R.id.textViewLog)
        progressBar = findViewById(R.id.progressBar)

        val extras = intent.extras
        // A missing extra leaves the path empty rather than null.
        filePath = extras?.getString(EXTRA_FILE_PATH) ?: ""

        if (savedInstanceState != null) {
            // A restored bundle takes precedence over the intent when it holds the key; otherwise
            // the intent's path is kept.
            filePath = savedInstanceState.getString(EXTRA_FILE_PATH) ?: filePath
        }

        // Uploads the log file off the main thread.
        this.doAsync {
            val path = File(getExternalFilesDir(null), filePath)
            LogUploader(ApplicationSingleton.context, this@UploadLogActivity).execute(path)
        }
    }

    /**
     * This screen ignores code and pair results.
     */
    override fun onCodeResult(code: Int, id: String) {
    }

    override fun onPairResult(id: String, reason: String) {
    }

    /**
     * Hides the progress bar, shows the returned id and stores it with the log file name through
     * the uploaded-log store.
     */
    override fun onMessageResult(id: String) {
        progressBar.makeGone()
        logTextView.text = id.orEmpty()
        ChatDatabase.getUploadedLogStore().insertLog(ChatUtils.FileUtils.logFileName, id.orEmpty())
    }

    private companion object {
        private const val EXTRA_FILE_PATH = "extra_filepath"
    }
}
