package com.rallavik.messenger.contacts

import android.content.Intent
import android.widget.EditText
import android.widget.Switch
import com.rallavik.messenger.R
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.DeterrenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * DeterrenceActivity (per-contact privacy, ChatPrivacyPresenterImpl): an alias and a quick-access
 * code saved with Done are stored for the contact.
 */
@RunWith(RobolectricTestRunner::class)
class DeterrenceActivityTest {
    private fun open() = Robolectric.buildActivity(DeterrenceActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DeterrenceActivity::class.java).putExtra("contactJid", "bob@xmpp-service")).setup().get()

    @Test
    fun anAliasAndAccessCodeAreStored() {
        ContactsTestKit.signIn("alice", 11)
        val activity = open()
        activity.findViewById<Switch>(R.id.switchAlias).isChecked = true
        activity.findViewById<EditText>(R.id.nameAlias).setText("Tío Pepe")
        activity.findViewById<EditText>(R.id.emailAlias).setText("pepe@company.example")
        activity.findViewById<Switch>(R.id.switchQuickAccess).isChecked = true
        activity.findViewById<EditText>(R.id.editTextAccessCode).setText("2468")
        shadowOf(activity).clickMenuItem(R.id.done)
        assertTrue(activity.isFinishing)
        assertEquals("2468", ChatDatabase.getJidInfoDatabase().getAccessCode("bob@xmpp-service"))

        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword()).rawQuery(
                "SELECT use_dissuasion, dissuasion_alias, dissuasion_email FROM jid_info WHERE jid = ?", arrayOf("bob@xmpp-service")).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("1", "Tío Pepe", "pepe@company.example"), listOf(it.getString(0), it.getString(1), it.getString(2)))
        }
    }
}
