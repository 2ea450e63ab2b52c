/*
 * Covers DeterrenceActivity for the contact bob, with the tests run in name order. "aSwipe…" sorts
 * before "anAlias…" because 'S' comes before 'n', and "belowLevel…" sorts last. The first test
 * puts bob on alice's roster from a second client, signs the app in at level 3, and clears any
 * privacy row for bob. It then checks that a rightward swipe on the chat's message field starts
 * DeterrenceActivity for him. The next two tests sign in at levels 11 and 5 and open the screen
 * directly through open(). At 11 an alias and an access code typed into the screen are written to
 * jid_info. At 5 the alias switch and its fields are hidden.
 */
package com.rallavik.messenger.contacts

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.DeterrenceActivity
import com.rallavik.messenger.xmpp.JidRallavik
import org.jivesoftware.smack.roster.Roster
import org.jxmpp.jid.impl.JidCreate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * DeterrenceActivity (per-contact privacy, ChatPrivacyPresenterImpl): opened the first time by the
 * gesture in a 1:1 chat; an alias and a quick-access code saved with Done are stored for the contact.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the swipe signs alice in first, as a fresh process: her login syncs bob
class DeterrenceActivityTest {
    /**
     * The activity learns which contact to edit only from the contactJid extra.
     */
    private fun open() = Robolectric.buildActivity(DeterrenceActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DeterrenceActivity::class.java).putExtra("contactJid", "bob@xmpp-service")).setup().get()

    @Test
    fun aSwipeRightOnTheChatsMessageFieldOpensThePrivacyOfAContactWithoutAccessCode() {
        val bob = SignedIn.smack("bob")
        // With accept_all, the subscription alice sends from her other client is accepted without
        // any code on bob's side.
        Roster.getInstanceFor(bob).subscriptionMode = Roster.SubscriptionMode.accept_all
        val aliceElsewhere = SignedIn.smack("alice", "elsewhere")
        Roster.getInstanceFor(aliceElsewhere).createEntry(JidCreate.entityBareFrom("bob@xmpp-service"), "Bob", null)
        aliceElsewhere.disconnect()
        // Signing in here happens after the roster entry exists, so the app's sync at login can
        // bring bob into its contacts.
        ContactsTestKit.signIn("alice", 3)
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        // Removing bob's jid_info row leaves him with no privacy settings, which is the case the
        // swipe test needs.
        db.delete("jid_info", "jid = ?", arrayOf("bob@xmpp-service"))   // no privacy set up for bob yet
        // The query polls view_contacts until bob appears, which shows the login sync has reached
        // the local database.
        assertTrue(SignedIn.waitFor { db.rawQuery("SELECT jid FROM view_contacts WHERE jid = ?", arrayOf("bob@xmpp-service")).use { it.moveToFirst() } })
        // Bob's client is needed only until the subscription has been accepted and synced.
        bob.disconnect()
        val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
        val screen = Robolectric.buildActivity(ChatActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("jid", chat)).setup().get()
        // The loop drains every activity the chat started while opening. Afterwards the next
        // recorded start can only come from the swipe.
        while (shadowOf(screen).nextStartedActivity != null) Unit

        val field = screen.findViewById<View>(ViewIds.messageEditText)
        // The main looper is run so the field has its final position and height before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { field.getLocationInWindow(it) }
        // The touch starts 10 px inside the field's left edge, at half its height.
        val (x, y) = Pair(at[0] + 10f, at[1] + field.height / 2f)
        val t = SystemClock.uptimeMillis()
        screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The finger is lifted 190 px to the right of where it went down, 200 ms later, with no
        // move events in between.
        screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 190f, y, 0))
        // The screen may start the privacy activity after the touch has been handled, so the test
        // waits for it to be recorded.
        assertTrue(SignedIn.waitFor { shadowOf(screen).peekNextStartedActivity() != null })
        val privacy = shadowOf(screen).nextStartedActivity
        assertEquals(DeterrenceActivity::class.java.name, privacy.component!!.className)
        assertEquals("bob@xmpp-service", privacy.getStringExtra("contactJid"))
        // The later contact tests start with bob as a stranger.
        ContactsTestKit.forget("bob") // the later contact tests start from bob as a stranger
    }

    @Test
    fun anAliasAndAccessCodeAreStored() {
        // At level 11 the alias switch is available, unlike the level 5 case in the last test.
        ContactsTestKit.signIn("alice", 11)
        val activity = open()
        activity.findViewById<Switch>(R.id.switchAlias).performClick()
        activity.findViewById<EditText>(R.id.nameAlias).setText("Tío Pepe")
        activity.findViewById<EditText>(R.id.emailAlias).setText("pepe@company.example")
        activity.findViewById<Switch>(R.id.switchQuickAccess).performClick()
        val code = activity.findViewById<EditText>(R.id.editTextAccessCode)
        // Both fields must be visible after their switches are clicked. Otherwise the text typed
        // next would go into hidden views.
        assertTrue(code.isShown && activity.findViewById<View>(R.id.nameAlias).isShown)
        code.setText("2468")
        activity.findViewById<View>(R.id.done).performClick()   // the toolbar's Done
        assertTrue(activity.isFinishing)
        // The access code is stored as the text typed, "2468".
        assertEquals("2468", ChatDatabase.getJidInfoDatabase().getAccessCode("bob@xmpp-service"))

        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword()).rawQuery(
                "SELECT use_dissuasion, dissuasion_alias, dissuasion_email FROM jid_info WHERE jid = ?", arrayOf("bob@xmpp-service")).use {
            assertTrue(it.moveToFirst())
            // SQLite returns the use_dissuasion flag as the string "1", and the alias and email
            // come back exactly as typed, including the accented "Tío".
            assertEquals(listOf("1", "Tío Pepe", "pepe@company.example"), listOf(it.getString(0), it.getString(1), it.getString(2)))
        }
    }

    @Test
    fun belowLevelElevenTheNicknameSwitchIsHiddenWithTheAliasFields() {
        ContactsTestKit.signIn("alice", 5)
        val activity = open()
        // At level 5 the whole dissuasion_layout is GONE, so its alias fields cannot be seen
        // either.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dissuasion_layout).visibility)
        // isShown is false when the switch or any of its ancestors is not visible.
        assertFalse(activity.findViewById<Switch>(R.id.switchAlias).isShown)
    }
}
