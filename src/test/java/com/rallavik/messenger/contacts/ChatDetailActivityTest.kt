package com.rallavik.messenger.contacts

import android.content.Intent
import android.view.View
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.presentation.activities.ChatDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ChatDetailActivity, a contact's detail: its contact-info row opens ContactConfigActivity for that contact. */
@RunWith(RobolectricTestRunner::class)
class ChatDetailActivityTest {
    @Test
    fun theInfoRowOpensTheContactConfig() {
        ContactsTestKit.signIn("alice", 5)
        val activity = Robolectric.buildActivity(ChatDetailActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity::class.java).putExtra("jid", "bob@xmpp-service")).setup().get()
        activity.findViewById<View>(R.id.infoContact).performClick()
        val config = shadowOf(activity).nextStartedActivity
        assertEquals(ContactConfigActivity::class.java.name, config.component!!.className)
        assertEquals("bob@xmpp-service", config.getStringExtra("jid"))
    }
}
