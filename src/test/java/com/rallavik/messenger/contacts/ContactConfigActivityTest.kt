/*
 * Signs alice in, connects bob as a separate Smack client that queues every message carrying the
 * contact-update element, then turns on the mail switch in ContactConfigActivity and taps Done.
 * The test then checks three results: the screen finishes, the local share value for bob becomes
 * 0x17, and bob receives a contact-update whose config holds that same 0x17. The queue moves
 * messages from Smack's listener thread to the test thread.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.SignedIn
import android.content.Intent
import android.widget.Switch
import com.rallavik.messenger.R
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.xmpp.extensions.ContactExtension
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * ContactConfigActivity: the fields chosen for a contact are stored as what this side shares and
 * sent to the contact (bob, a plain Smack client) in a contact-update element.
 */
@RunWith(RobolectricTestRunner::class)
class ContactConfigActivityTest {
    @Test
    fun theChosenFieldsReachTheContact() {
        ContactsTestKit.signIn("alice", 5)
        // The extension providers are registered before bob connects, so the contact-update
        // element he receives can be read back as a ContactExtension.
        ExtensionProviders.register()
        val bob = SignedIn.smack("bob", "ConfigTest")
        try {
            val atBob = LinkedBlockingQueue<Message>()
            // The filter matches on the element name together with its namespace, so other traffic
            // bob gets never reaches the queue.
            bob.addAsyncStanzaListener({ atBob.add(it as Message) }, StanzaExtensionFilter("contact", "rallavik:xmpp:roster:contact-update"))
            val activity = Robolectric.buildActivity(ContactConfigActivity::class.java,
                    Intent(RuntimeEnvironment.getApplication(), ContactConfigActivity::class.java).putExtra("jid", "bob@xmpp-service")).setup().get()
            // Only the mail switch is changed here. Every other field keeps whatever the screen
            // loaded.
            activity.findViewById<Switch>(R.id.switch_mail).isChecked = true
            shadowOf(activity).clickMenuItem(R.id.done)
            assertTrue(activity.isFinishing)
            assertEquals(0x17, ChatDatabase.getJidInfoDatabase().getInfoIShare("bob@xmpp-service"))
            // The poll waits up to 10 s and returns null if nothing arrives. The !! then turns a
            // missing update into a test failure.
            val update = atBob.poll(10, TimeUnit.SECONDS)!!.getExtension<ContactExtension>("contact", "rallavik:xmpp:roster:contact-update")
            // What the contact receives must equal what this side stored for him.
            assertEquals(0x17, update.config)
        } finally {
            // Bob's connection is closed even when an assertion fails, so his session does not
            // carry into later tests.
            bob.disconnect()
        }
    }
}
