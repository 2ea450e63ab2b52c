/*
 * Exercises the log screens in one flow. LogFileReceiver's clean-up trims seven day logs to five.
 * LogListActivity opens one in LogActivity, which must show its lines newest first. LogActivity's
 * menu then leads to UploadsHistoryActivity, whose long click copies an upload's name. Each screen
 * is built from the intent the previous one started.
 */
package com.rallavik.messenger.backup

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.application.LogFileReceiver
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.LogActivity
import com.rallavik.messenger.presentation.activities.LogListActivity
import com.rallavik.messenger.presentation.activities.UploadsHistoryActivity
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The log screens: the daily clean-up keeps five files, a log reads newest line first, uploads copy. */
@RunWith(RobolectricTestRunner::class)
class LogScreensTest {
    /**
     * A fixed 1080x1920 measure and layout makes the RecyclerView bind its rows, so
     * findViewHolderForAdapterPosition finds them.
     */
    private fun laidOut(list: RecyclerView) = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun theCleanUpKeepsTheFiveNewestAndALogReadsLastLineFirst() {
        val app = ApplicationSingleton.instance
        val dir = app.getExternalFilesDir(null)!!
        // Seven day logs, one per day 1 to 7, each with two lines naming its day.
        for (day in 1..7) File(dir, "2026-12-0$day-logs_chat.txt").writeText("first of $day\nsecond of $day\n")
        LogFileReceiver().onReceive(app, Intent())
        // The clean-up is waited for rather than assumed done on return; keeping days 3 to 7
        // removes days 1 and 2.
        until { dir.list()!!.count { it.contains("-logs_chat") } == 5 }
        assertEquals(false, File(dir, "2026-12-02-logs_chat.txt").exists())

        val list = Robolectric.buildActivity(LogListActivity::class.java).setup().get()
        val rows = laidOut(list.findViewById(R.id.recycler_logs))
        assertEquals(5, rows.adapter!!.itemCount)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.loglist_item).performClick()
        val open = shadowOf(list).nextStartedActivity
        val log = Robolectric.buildActivity(LogActivity::class.java, open).setup().get()
        val shown = log.findViewById<TextView>(R.id.textViewLog)
        // Character 9 of the bare file name is the day digit after the 0, used to build the
        // expected text.
        val name = open.getStringExtra("extra_filepath")!!.substring(9, 10)
        until { shown.text.isNotEmpty() }
        // Lines come back reversed, each still ending in a newline.
        assertEquals("second of $name\nfirst of $name\n", shown.text.toString())

        // The upload record gives the history screen a row whose name the long click copies.
        ChatDatabase.getUploadedLogStore().insertLog("2026-12-07 10:00", "3f1c-log-id.txt")
        shadowOf(log).clickMenuItem(R.id.uploads_history)
        val history = Robolectric.buildActivity(UploadsHistoryActivity::class.java, shadowOf(log).nextStartedActivity).setup().get()
        val uploads = laidOut(history.findViewById(R.id.recycler_logs))
        uploads.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.loglist_item).performLongClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("3f1c-log-id.txt", clip.getItemAt(0).text.toString())
    }
}
