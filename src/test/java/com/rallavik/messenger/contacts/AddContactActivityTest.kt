/*
 * Opens AddContactActivity for bob with the extras a scanned QR token supplies, waits for his
 * details to load, and checks both the share value stored for him and that Done puts him on
 * alice's roster and closes the screen.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.SignedIn
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.AddContactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * AddContactActivity (as a QR token opens it) loads bob from the REST replacement, keeps only the
 * fields his config shares, and Done puts him on the signed-in account's roster on prosody.
 */
@RunWith(RobolectricTestRunner::class)
class AddContactActivityTest {
    @Test
    fun doneAddsTheContactToTheRoster() {
        ContactsTestKit.signIn("alice", 5)
        // Bob is taken off the roster first, so Done has to add him rather than find him already
        // there.
        ContactsTestKit.forget("bob")
        val intent = Intent(RuntimeEnvironment.getApplication(), AddContactActivity::class.java)
                .putExtra("extra_jid", "bob@xmpp-service").putExtra("extra_config", 0x04)
        val activity = Robolectric.buildActivity(AddContactActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSelectedContacts)
        // The list fills only once bob's details arrive, so the test waits for at least one row
        // before it checks anything loaded with them.
        assertTrue(SignedIn.waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        // The stored value is 0x07, even though the intent carried 0x04.
        assertEquals(0x07, ChatDatabase.getJidInfoDatabase().getInfoIShare("bob@xmpp-service"))

        shadowOf(activity).clickMenuItem(R.id.done)
        val bob = JidCreate.entityBareFrom("bob@xmpp-service")
        try {
            // Adding to the roster finishes on the server after the click, so the test waits for
            // bob's entry to show up.
            assertTrue(SignedIn.waitFor { ContactsTestKit.roster().contains(bob) })
            assertTrue(activity.isFinishing)
        } finally {
            // Bob is removed even when an assertion fails, so later tests start with him as a
            // stranger.
            ContactsTestKit.forget("bob")
        }
    }
}
