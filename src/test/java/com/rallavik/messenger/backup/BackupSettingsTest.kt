/*
 * Checks the backup settings screen by calling its preference listeners directly. The test waits
 * for SessionManager's account, since the backup code works on alice's signed-in data. It then
 * sets weekly auto backup, which must update the summary and leave a BackupWorker enqueued under
 * the UUID stored in GeneralPreferences. It finally runs Back up now and opens the resulting zip.
 */
package com.rallavik.messenger.backup

import android.preference.ListPreference
import android.preference.Preference
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import com.rallavik.messenger.settings.presentation.views.activities.BackUpSettingsActivity
import com.rallavik.messenger.settings.presentation.views.fragments.BackupPreferenceFragment
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Backup settings: a weekly auto backup schedules BackupWorker; Back up now zips the database. */
@RunWith(RobolectricTestRunner::class)
class BackupSettingsTest {
    @Test
    @Suppress("DEPRECATION")
    fun weeklyAutoBackupIsScheduledAndBackUpNowZipsTheDatabase() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        until { SessionManager.getInstance().account != null }   // the profile the XMPP login loads
        GeneralPreferences.setBackupDataUsage(1)   // Wi-Fi or cellular
        val screen = Robolectric.buildActivity(BackUpSettingsActivity::class.java).setup().get()
        // A framework preference fragment, hence fragmentManager rather than
        // supportFragmentManager and the deprecation suppression.
        val settings = screen.fragmentManager.findFragmentById(R.id.backup_fragment) as BackupPreferenceFragment

        val auto = settings.findPreference("autoBackupPreference") as ListPreference
        // Calls the change listener as if list value "2" had been picked, which must give the
        // weekly summary and store the worker's UUID.
        auto.onPreferenceChangeListener.onPreferenceChange(auto, "2")
        assertEquals(screen.getString(R.string.BackupPreferenceUseWeekly), auto.summary)
        // get() blocks on WorkManager's future for the stored id.
        val work = WorkManager.getInstance(ApplicationSingleton.instance)
                .getWorkInfoById(UUID.fromString(GeneralPreferences.getBackupWorkerUuid())).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        val now = settings.findPreference("backupNowPreference") as Preference
        now.onPreferenceClickListener.onPreferenceClick(now)
        // The zip is named from alice's JID with "@" written as "-_-": alice@xmpp-service gives
        // alice-_-xmpp-service.zip.
        val zip = File(ApplicationSingleton.instance.getExternalFilesDir("temp-db-exports"), "alice-_-xmpp-service.zip")
        // The zip must hold exactly one entry, the database file.
        assertEquals(listOf("RallavikChatEncrypt.db"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })
    }
}
