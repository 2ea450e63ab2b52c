// Pending: needs branch i5 (s3rver in hosts/start.sh, Hosts.s3Endpoint) and, in hosts/start.sh,
// `--configure-bucket qbitschat-cloud` (the backup bucket) beside example-media-bucket. Both tests
// passed here with i5 merged.
package com.rallavik.messenger.backup

import android.content.Intent
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.UploadLogActivity
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The S3 parts: the database backup and an uploaded log land on the S3 host (s3rver). */
@RunWith(RobolectricTestRunner::class)
class S3UploadsTest {
    /**
     * The backup is made in two steps, exportDatabase writing the local export and uploadDatabase
     * sending it. The test treats the upload as done only once the last-backup preference is
     * non-empty, not when uploadDatabase returns.
     */
    @Test
    fun theBackupZipIsUploadedAndItsTimeKept() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        until { SessionManager.getInstance().account != null }
        assertTrue(ChatUtils.exportDatabase())
        BackupUtils.uploadDatabase()
        until { GeneralPreferences.getLastBackup().isNotEmpty() }
        // The test expects the backup bucket to hold the object under the bare JID with "@"
        // written as "-_-" plus ".zip": alice@xmpp-service gives alice-_-xmpp-service.zip.
        assertTrue(ChatUtils.getOrCreateS3Client()!!.doesObjectExist("qbitschat-cloud", "alice-_-xmpp-service.zip"))
    }

    @Test
    fun anUploadedLogShowsItsIdAndIsRemembered() {
        // Signed in without XMPP, since only the log upload runs here. The log file is written to
        // the external files directory under the same relative name that the screen receives in
        // extra_filepath.
        SignedIn.asUser("alice", level = 5)
        val app = ApplicationSingleton.instance
        File(app.getExternalFilesDir(null), "2026-12-01-logs_chat.txt").writeText("10:00:00 AM:connected\n")
        val screen = Robolectric.buildActivity(UploadLogActivity::class.java, Intent(app, UploadLogActivity::class.java)
                .putExtra("extra_filepath", "2026-12-01-logs_chat.txt")).setup().get()
        val shown = screen.findViewById<TextView>(R.id.textViewLog)
        // The view is taken to hold the upload's id once its text ends in ".txt". That id must be
        // the object key in example-media-bucket, and it must match the newest entry of the
        // uploaded-log store.
        assertTrue(SignedIn.waitFor(30) { shown.text.endsWith(".txt") })
        val id = shown.text.toString()
        assertEquals("10:00:00 AM:connected\n", ChatUtils.getOrCreateS3Client()!!.getObjectAsString("example-media-bucket", id))
        assertEquals(id, ChatDatabase.getUploadedLogStore().loadLogs().last().text)
    }
}
