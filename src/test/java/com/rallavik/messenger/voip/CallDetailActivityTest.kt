/*
 * Stores one call in CallCache for a chat with bob and opens CallDetailActivity with that call's
 * id. It checks the name and status shown. It then taps the video call-back button and inspects
 * the intent started for the outgoing call screen.
 */
package com.rallavik.messenger.voip

import android.content.Intent
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.bsd.CallDetailActivity
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.voip.presenter.CallInfo
import com.rallavik.messenger.xmpp.JidRallavik
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The detail of one logged call, and calling back from it. */
@RunWith(RobolectricTestRunner::class)
class CallDetailActivityTest {
    @Test
    fun theDetailShowsTheMissedCallAndItsVideoButtonCallsBack() {
        // The database is opened before ChatManager2 and CallCache are used below.
        ChatDatabase.instance.openWritableDatabase()
        val bob = JidRallavik("bob@xmpp-service")
        val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), bob)
        // Stored under id c9, the same value the intent passes as callId. With status 6 the screen
        // below shows the missed label.
        CallCache.instance.store(CallInfo(chat.id, bob, 6, "video", "1700000100000", "", "c9"))

        val intent = Intent(ApplicationSingleton.instance, CallDetailActivity::class.java).putExtra("callId", "c9")
        val screen = Robolectric.buildActivity(CallDetailActivity::class.java, intent).setup().get()
        // The name shown is the jid's local part, the text before the @.
        assertEquals("bob", screen.findViewById<TextView>(R.id.nameContactCallDetail).text.toString())
        assertEquals(screen.getString(R.string.call_status_missed), screen.findViewById<TextView>(R.id.statusCall).text.toString())

        // The click only records an intent, which is read back with nextStartedActivity rather
        // than launched.
        screen.findViewById<android.view.View>(R.id.button_call_video).performClick()
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(VoiceCallOutgoingActivity::class.java.name, call.component!!.className)
        assertEquals(bob, call.getParcelableExtra<com.rallavik.messenger.chat.model.RallavikChat>("extra_jid_outgoing")!!.remoteJid)
        assertEquals(true, call.getBooleanExtra("extra_is_voice_call", false))
        // After starting the call, the detail screen finishes itself.
        assertTrue(screen.isFinishing)
    }
}
