/*
 * Drives the notification preference fragment inside SettingsActivity by calling each preference's
 * click listener directly. It then reads the intent, toast or dialog that results from the
 * Robolectric shadows. click() signs in at a chosen licence level, builds a new activity each time
 * and idles the main looper before collecting the next started intent, so a preference whose work
 * is posted still counts.
 */
package com.rallavik.messenger.profile

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.PasscodeLockSettingsActivity
import com.rallavik.messenger.profile.presentation.activities.OfficeHoursActivity
import com.rallavik.messenger.settings.presentation.views.activities.SettingsActivity
import com.rallavik.messenger.settings.presentation.views.fragments.NotificationSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * SettingsActivity (R.xml.pref_notification): the wallpaper entry opens the chooser of the
 * wallpaper screens, the passcode entry opens its settings, and office hours open only above
 * licence level 5; "Clear all chats" empties the stored message data.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Returns the activity with the next started intent, or null when the click started nothing,
     * which is how a refusal is detected.
     */
    private fun click(level: Int, key: String): Pair<SettingsActivity, Intent?> {
        ContactsTestKit.signIn("alice", level)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The fragment lives in the framework fragment manager under R.id.content_frame; a cast
        // failure here means the layout holds another fragment.
        val fragment = activity.fragmentManager.findFragmentById(R.id.content_frame) as NotificationSettingsFragment
        fragment.findPreference(key).let { it.onPreferenceClickListener.onPreferenceClick(it) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun entriesOpenTheirScreens() {
        val (_, chooser) = click(11, "wallpaper")
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the real request, whose inner intent carries the app's own wallpaper
        // action rather than a component.
        assertEquals("com.rallavik.messenger.wallpaper", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // Each click() signs in again and builds a new SettingsActivity, so the three checks share
        // no screen.
        assertEquals(OfficeHoursActivity::class.java.name, click(11, "office_schedule_schedule").second!!.component!!.className)
        assertEquals(PasscodeLockSettingsActivity::class.java.name, click(11, "passcode_lock").second!!.component!!.className)
    }

    @Test
    fun officeHoursNeedALevelAboveFive() {
        // At level 5 the office-hours entry starts nothing and shows the licence-level toast
        // instead.
        assertNull(click(5, "office_schedule_schedule").second)
        assertEquals(ShadowToast.getTextOfLatestToast(), org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.level_license))
    }

    @Test
    fun clearAllChatsAlsoEmptiesTheMarkersWhenNoMessageIsLeft() {
        ContactsTestKit.signIn("alice", 11)
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        // With the messages table emptied, the marker row inserted below points at a message that
        // is not stored; clearing must still remove it.
        db.delete("messages", null, null)
        db.execSQL("INSERT INTO markers (message_id, occupant_jid, status) VALUES ('m1', 'bob@xmpp-service', 8)")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(R.id.content_frame) as NotificationSettingsFragment
        fragment.findPreference("clear_chats").let { it.onPreferenceClickListener.onPreferenceClick(it) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, db.rawQuery("select * from markers", null).use { it.count })
    }
}
