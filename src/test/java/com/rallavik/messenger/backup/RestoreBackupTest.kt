package com.rallavik.messenger.backup

import android.widget.TextView
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.settings.event.DownloadProgressEvent
import com.rallavik.messenger.settings.presentation.views.activities.RestoreBackupActivity
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import com.rallavik.messenger.voip.presenter.CallInfo
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Restore after login: once the backup zip is downloaded, the screen puts its database in place. */
@RunWith(RobolectricTestRunner::class)
class RestoreBackupTest {
    @Test
    fun aDownloadedBackupReplacesTheDatabase() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        val app = ApplicationSingleton.instance
        val bob = JidRallavik("bob@xmpp-service")
        CallCache.instance.remove(CallInfo("d1", bob, 7, "voice", "1700000000000", "00:05", "in-backup"))
        until { SessionManager.getInstance().account != null }   // the profile the XMPP login loads
        assertTrue(ChatUtils.exportDatabase())
        // Where DatabaseDownloadTask leaves the zip it fetched.
        File(app.getExternalFilesDir("temp-db-exports"), "alice-_-xmpp-service.zip")
                .copyTo(File(app.getExternalFilesDir("temp-db-imports"), "alice-_-xmpp-service.zip"), true)
        CallCache.instance.remove(CallInfo("d1", bob, 6, "voice", "1700000100000", "", "after-backup"))

        val login = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()   // as LoginActivity offers it
        RestoreBackupActivity.start(login, "alice@xmpp-service", "2026-12-16", "1 MB")
        val screen = Robolectric.buildActivity(RestoreBackupActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(screen.getString(R.string.RestoreBackupDateLabel) + ": 2026-12-16",
                screen.findViewById<TextView>(R.id.backupDateTextView).text.toString())

        EventBus.getDefault().post(DownloadProgressEvent(TransferState.COMPLETED))
        assertTrue(screen.isFinishing)
        assertEquals(listOf("in-backup"), CallCache.instance.getCalls().map { it.callId })
    }
}
