/*
 * Integration tests run the app as alice against an XMPP server, with a second, plain Smack
 * connection acting as bob. That connection queues every JSON signaling body it receives. The
 * companion helpers create the chat, grant camera and microphone, open ChatActivity and tap its
 * voice call item. The tests then build the outgoing screen from the recorded intent. Progress is
 * read from ApplicationSingleton's session version and from the offer, candidate and bye payloads
 * bob collects. Each call must leave a new CallCache entry, found by comparing against the ids
 * taken before it.
 */
package com.rallavik.messenger.voip

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.voip.utils.ActionCallReceiver
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.SignalingMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A call from alice (the app) to bob (a plain XMPP client) over prosody: offer, answer, bye, logged. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    companion object {
        /** A plain Smack client for [user], collecting the signaling payloads it gets. */
        fun connect(user: String, got: LinkedBlockingQueue<JSONObject>): XMPPTCPConnection {
            // Only chat-type messages that carry a body are queued, each parsed into a JSON
            // object.
            return SignedIn.smack(user, "MessengerClient").apply {
                addAsyncStanzaListener({ (it as Message).body?.let { b -> got.add(JSONObject(b)) } }, MessageTypeFilter.CHAT)
            }
        }

        /**
         * Wraps the JSON text in a SignalingMessage stanza addressed to the bare jid in to, and
         * sends it on this connection.
         */
        fun XMPPTCPConnection.signal(to: String, json: JSONObject) =
                sendStanza(SignalingMessage(json.toString()).build().apply { setTo(JidCreate.entityBareFrom(to)) })

        /** The phone's lock screen is on (Robolectric's keyguard then takes the dismiss request). */
        fun lockScreen() = shadowOf(ApplicationSingleton.instance.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        /**
         * Asserts that the condition becomes true within waitFor's limit of 10, so a stalled step
         * fails the test instead of hanging it.
         */
        fun until(what: () -> Boolean) = assertTrue(SignedIn.waitFor(10, what))

        /** The chat with bob, opened as the chats tab opens it, with camera and microphone granted. */
        fun chatWithBob(): ChatActivity {
            // The whole chat object goes into the jid extra of the intent, not just an address.
            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            shadowOf(ApplicationSingleton.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            // The trailing waitFor has a condition that is never true, so it only spends its full
            // limit of 1 before the chat is returned.
            return Robolectric.buildActivity(ChatActivity::class.java, Intent(ApplicationSingleton.instance, ChatActivity::class.java)
                    .putExtra("jid", chat)).setup().get().also { SignedIn.waitFor(1) { false } }
        }

        /** Taps the chat's voice call item; the screen it opens, if any. */
        fun tapCall(chat: ChatActivity): Intent? {
            // Drains intents recorded earlier so that the one read after the click belongs to the
            // call item; null then means the tap started nothing.
            while (shadowOf(chat).nextStartedActivity != null) Unit
            shadowOf(chat).clickMenuItem(R.id.voice_call)
            return shadowOf(chat).nextStartedActivity
        }
    }

    @Test
    fun theChatsCallItemNeedsALicenceOfLevelFive() {
        // Level 4 is one below the required level, so the item must start out disabled.
        SignedIn.asUser("alice", level = 4, xmpp = true)
        val chat = chatWithBob()
        fun item() = chat.findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.voice_call)
        assertFalse(item().isEnabled)
        // The shadow clicks even a disabled item; the app answers with a toast and starts no
        // screen.
        assertNull(tapCall(chat))
        assertEquals(chat.getString(R.string.license_not_support), ShadowToast.getTextOfLatestToast())

        ChatDatabase.getUserStorage().setAddonLevelId(5)   // as the daily licence check stores a new level
        // The menu is invalidated so it gets built again, and the test then waits, since the item
        // becomes enabled only some time later.
        chat.invalidateOptionsMenu()
        until { item().isEnabled }
        assertEquals(VoiceCallOutgoingActivity::class.java.name, tapCall(chat)!!.component!!.className)
    }

    @Test
    fun aCallAliceEndsIsLoggedLikeOneBobEnds() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        val atBob = LinkedBlockingQueue<JSONObject>()
        val bob = connect("bob", atBob)
        try {
            val chat = chatWithBob()
            lockScreen()
            // answered, then ended with the end button; then ended from the notification's "Hang up" while it rings
            for (answered in listOf(true, false)) {
                // Ids taken at the start of each round let the round find its own log entry, even
                // though the first round's call stays in the cache.
                val before = CallCache.instance.getCalls().map { it.callId }
                // The controller is kept so the round can pause, stop and destroy the screen at
                // its end.
                val call = Robolectric.buildActivity(VoiceCallOutgoingActivity::class.java, tapCall(chat)).setup()
                val screen = call.get()
                // Skips non-offer payloads until the offer arrives. A poll that returns null after
                // ten seconds ends the sequence, and first then throws.
                val offer = generateSequence { atBob.poll(10, TimeUnit.SECONDS) }.first { it.getString("type") == "offer" }
                if (answered) {
                    // Bob echoes the offer's own SDP back as the answer; the app reaches session
                    // version 2 once it accepts it.
                    bob.signal("alice@xmpp-service", JSONObject().put("type", "answer").put("sdp", offer.getString("sdp")))
                    until { ApplicationSingleton.getSessionVersion() == 2 }
                    screen.findViewById<View>(R.id.button_end_call).performClick()
                } else {
                    // In the unanswered round the test waits for version 3 before hanging up
                    // through ActionCallReceiver.
                    until { ApplicationSingleton.getSessionVersion() == 3 }
                    screen.sendBroadcast(Intent(screen, ActionCallReceiver::class.java).putExtra("action", "end_call"))   // the notification's intent
                    until { screen.isFinishing }
                }
                assertTrue(screen.isFinishing)
                // Each check drains whatever bob has collected so far and succeeds once a bye is
                // among it. Payloads of other types are discarded.
                until { generateSequence { atBob.poll() }.any { it.getString("type") == "bye" } }
                until { CallCache.instance.getCalls().any { it.callId !in before } }
                // single fails if the round logged more than one new call.
                val logged = CallCache.instance.getCalls().single { it.callId !in before }
                // Both rounds log status 4. Only timeCall differs: it holds the not-answered
                // string exactly when the call was never answered.
                assertEquals(4, logged.status)
                assertEquals(!answered, logged.timeCall == screen.getString(R.string.notAnswered))
                // Tears the screen down before the next round builds another.
                call.pause().stop().destroy()
            }
        } finally {
            // Bob disconnects even when an assertion fails, so his connection does not outlive the
            // test.
            bob.disconnect()
        }
    }

    @Test
    fun aCallGoesFromOfferToAnsweredToEndedAndTheLogHoldsIt() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        val atBob = LinkedBlockingQueue<JSONObject>()
        val bob = connect("bob", atBob)
        try {
            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            val before = CallCache.instance.getCalls().map { it.callId }
            // Opens the outgoing screen from a hand-built intent, bypassing the chat's menu item.
            val intent = Intent(ApplicationSingleton.instance, VoiceCallOutgoingActivity::class.java)
                    .putExtra("extra_jid_outgoing", chat).putExtra("extra_is_voice_call", false)
            lockScreen()
            val screen = Robolectric.buildActivity(VoiceCallOutgoingActivity::class.java, intent).setup().get()

            // The first payload bob gets must be the offer; !! fails the test if nothing arrives
            // within ten seconds.
            val offer = atBob.poll(10, TimeUnit.SECONDS)!!
            assertEquals("offer", offer.getString("type"))
            assertEquals(3, ApplicationSingleton.getSessionVersion())   // ringing
            // while it rings, End alone shows in its row: Cancel and Retry wait for a call not answered
            assertEquals(listOf(true, false, false), listOf(R.id.button_end_call, R.id.cancel_call, R.id.button_call_back).map { screen.findViewById<View>(it).isShown })
            // Answering with the offer's own SDP moves the session to version 2.
            bob.signal("alice@xmpp-service", JSONObject().put("type", "answer").put("sdp", offer.getString("sdp")))
            until { ApplicationSingleton.getSessionVersion() == 2 }     // connected
            // Once connected, the next payload from the app is a candidate.
            assertEquals("candidate", atBob.poll(10, TimeUnit.SECONDS)!!.getString("type"))

            // A bye from bob must bring the version back to 1 and close the screen.
            bob.signal("alice@xmpp-service", JSONObject().put("type", "bye"))
            until { ApplicationSingleton.getSessionVersion() == 1 && screen.isFinishing }
            val logged = CallCache.instance.getCalls().single { it.callId !in before }
            // Exactly one new call is logged, and its typeCall reads voice.
            assertEquals("voice", logged.typeCall)
        } finally {
            bob.disconnect()
        }
    }
}
