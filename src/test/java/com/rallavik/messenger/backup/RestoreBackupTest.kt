package com.rallavik.messenger.backup

import android.widget.Button
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.xmpp.Bob
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.login.presentation.activities.LoginActivity
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.settings.presentation.views.activities.RestoreBackupActivity
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import com.rallavik.messenger.xmpp.ConnectionManager
import java.io.File
import java.text.DecimalFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Restore after login: a fresh login finds the account's backup on the S3 host, offers it, and the chats come back. */
@RunWith(RobolectricTestRunner::class)
class RestoreBackupTest {
    @Test
    fun aFreshLoginIsOfferedItsBackupAndTheChatsComeBack() {
        // alice's chats, backed up on the S3 host as "Back up now" leaves them
        SignedIn.asUser("alice", level = 5, xmpp = true)
        until { SessionManager.getInstance().account != null }   // the profile the XMPP login loads
        val bob = SignedIn.smack("bob")
        val texts = listOf("Uno", "Dos", "Tres").map { Bob.textToAlice("bob", it).also { text -> bob.sendStanza(text) } }
        until { texts.all { ChatRepository.getInstance().hasMessage(it.stanzaId) } }
        bob.disconnect()
        assertTrue(ChatUtils.exportDatabase())
        BackupUtils.uploadDatabase()
        until { GeneralPreferences.getLastBackup().isNotEmpty() }
        ConnectionManager.getInstance().disconnect()

        // a fresh install holds no chats; its login, past the licence gate, leaves the restore
        // allowed (LoginPresenter.onLoginFinished) and opens the XMPP session under the login form
        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword()).delete("messages", null, null)
        assertFalse(ChatRepository.getInstance().hasMessage(texts[0].stanzaId))
        GeneralPreferences.setRestoreBackupAllowed(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        ConnectionManager.getInstance().startSession("alice", "alice-pass-1")
        until { shadowOf(login).peekNextStartedActivity() != null }
        val offered = shadowOf(login).nextStartedActivity
        assertEquals(RestoreBackupActivity::class.java.name, offered.component!!.className)
        assertEquals("alice@xmpp-service", offered.getStringExtra("jid"))
        val zip = File(ApplicationSingleton.instance.getExternalFilesDir("temp-db-exports"), BackupUtils.toBackupName("alice@xmpp-service"))
        assertEquals(DecimalFormat("#,##0.#").format(zip.length() / 1024.0) + " KB", offered.getStringExtra("backupSize"))

        val screen = Robolectric.buildActivity(RestoreBackupActivity::class.java, offered).setup().get()
        screen.findViewById<Button>(R.id.restoreBackupButton).performClick()
        assertTrue(SignedIn.waitFor(60) { screen.isFinishing })
        assertTrue(texts.all { ChatRepository.getInstance().hasMessage(it.stanzaId) })
        until { login.isFinishing }   // the session goes on to Home
        assertFalse(GeneralPreferences.isRestoreBackupAllowed())
    }
}
