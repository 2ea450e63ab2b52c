/*
 * Starts ChatDetailActivity for bob with alice signed in and checks two things. A click on the
 * info row starts ContactConfigActivity with bob's jid. On a 320x480 dp screen, the bottom edge of
 * the list's visible area sits at or above the top of the Chat button. Each test signs in again
 * through ContactsTestKit, because the singletons outlive a test in this JVM.
 */
package com.rallavik.messenger.contacts

import android.content.Intent
import android.graphics.Rect
import android.view.View
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.presentation.activities.ChatDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * ChatDetailActivity, a contact's detail: its contact-info row opens ContactConfigActivity for that contact;
 * on a small screen its list ends above the Chat button.
 */
@RunWith(RobolectricTestRunner::class)
class ChatDetailActivityTest {
    @Test
    fun theInfoRowOpensTheContactConfig() {
        ContactsTestKit.signIn("alice", 5)
        val activity = Robolectric.buildActivity(ChatDetailActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity::class.java).putExtra("jid", "bob@xmpp-service")).setup().get()
        activity.findViewById<View>(R.id.infoContact).performClick()
        // Robolectric only records the intent that startActivity was given, so the test reads it
        // back instead of waiting for a new screen.
        val config = shadowOf(activity).nextStartedActivity
        assertEquals(ContactConfigActivity::class.java.name, config.component!!.className)
        assertEquals("bob@xmpp-service", config.getStringExtra("jid"))
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    fun theListEndsAboveTheChatButtonOnASmallScreen() {
        ContactsTestKit.signIn("alice", 5)
        val activity = Robolectric.buildActivity(ChatDetailActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity::class.java).putExtra("jid", "bob@xmpp-service")).setup().get()
        // The list's area is taken as the visible rectangle of the info row's grandparent.
        val list = Rect().also { (activity.findViewById<View>(R.id.infoContact).parent.parent as View).getGlobalVisibleRect(it) }
        // getGlobalVisibleRect returns false when no part of the view can be seen, so asserting it
        // proves the Chat button is on screen.
        val chat = Rect().also { assertTrue(activity.findViewById<View>(R.id.fabIcon).getGlobalVisibleRect(it)) }
        // The failure message carries both rectangles, so a layout failure shows how far apart
        // they are. Touching edges pass, because bottom equal to top is allowed.
        assertTrue("list $list, Chat button $chat", list.bottom <= chat.top)
    }
}
