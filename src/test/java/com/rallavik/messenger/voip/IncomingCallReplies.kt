/*
 * BobCallsAlice is the shared setup for these incoming-call tests. It signs alice in and connects
 * bob as a plain Smack client with two queues. It then sends an offer and builds the ringing
 * VoiceIncomingCallActivity from the intent the app starts. Each subclass holds one test acting on
 * that screen: decline, quick reply, answer then hang up, or the running call's notification.
 * Bob's JSON signaling and his plain chat texts land in separate queues, split by whether the body
 * starts with a brace. callerIsToldAndTheCallEnds is the common final check for the two refusals.
 */
package com.rallavik.messenger.voip

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.voip.CallFlowTest.Companion.connect
import com.rallavik.messenger.voip.CallFlowTest.Companion.lockScreen
import com.rallavik.messenger.voip.CallFlowTest.Companion.signal
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import com.rallavik.messenger.xmpp.Bob
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Bob calls alice and she does not take it: she declines, or answers with a canned text. One test
 * a class (a fresh JVM each): here a second offer in one JVM did not ring (cause not found).
 */
@RunWith(RobolectricTestRunner::class)
abstract class BobCallsAlice {
    /**
     * JSON signaling payloads bob receives, filled by the listener that connect adds.
     */
    val atBob = LinkedBlockingQueue<JSONObject>()
    /**
     * Bob's plain chat messages, kept whole as Message objects so Bob.gets can check them.
     */
    val textsAtBob = LinkedBlockingQueue<Message>()
    lateinit var bob: XMPPTCPConnection
    lateinit var ringing: ActivityController<VoiceIncomingCallActivity>
    /**
     * Call ids logged before the offer; the new call is the one missing from this list.
     */
    lateinit var before: List<String>

    @Before
    fun bobCallsAlice() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        until { SessionManager.getInstance().account != null }   // the profile the XMPP login loads (an offer needs its jid)
        bob = connect("bob", atBob)
        // A second listener on the same connection queues only bodies that do not start with {. A
        // null body compares as null, not false, so it is never queued.
        bob.addAsyncStanzaListener({ m -> if ((m as Message).body?.startsWith("{") == false) textsAtBob.add(m) }, MessageTypeFilter.CHAT)
        lockScreen()
        before = CallCache.instance.getCalls().map { it.callId }
        // An SDP with only an audio line is enough here for the app to start ringing.
        bob.signal("alice@xmpp-service", JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"))
        val app = ApplicationSingleton.instance
        // peek waits without consuming the start, so the same intent is then taken and built into
        // the ringing screen.
        until { shadowOf(app).peekNextStartedActivity() != null }
        ringing = Robolectric.buildActivity(VoiceIncomingCallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Version 4 while the incoming call rings, where an outgoing ring shows 3.
        assertEquals(4, ApplicationSingleton.getSessionVersion())
    }

    @After
    fun hangUp() {
        // isInitialized guards the case where setup failed before the screen was built.
        if (::ringing.isInitialized) ringing.destroy()
        bob.disconnect()
        // Also disconnects the app's own XMPP connection.
        ConnectionManager.getInstance().disconnect()
    }

    /** The caller is told (bye: its screen shows "declined"), the screen closes, the log keeps the call. */
    fun callerIsToldAndTheCallEnds() {
        // Candidates may come before the bye, so they are skipped; any other type stops the loop
        // and fails the assert.
        var bye = atBob.poll(10, TimeUnit.SECONDS)!!
        while (bye.getString("type") == "candidate") bye = atBob.poll(10, TimeUnit.SECONDS)!!
        assertEquals("bye", bye.getString("type"))
        until { ringing.get().isFinishing }
        assertEquals(1, ApplicationSingleton.getSessionVersion())
        assertEquals(6, CallCache.instance.getCalls().single { it.callId !in before }.status)   // not taken
    }
}

class IncomingCallDeclineTest : BobCallsAlice() {
    @Test
    fun decliningTellsTheCaller() {
        ringing.get().findViewById<View>(R.id.button_denied_call).performClick()
        callerIsToldAndTheCallEnds()
    }
}

class IncomingCallQuickReplyTest : BobCallsAlice() {
    @Test
    fun aQuickReplyReachesTheCallerAsAChatMessage() {
        // Bob's private key from a REST login, passed to Bob.gets together with the expected text.
        val bobKey = SignedIn.restLogin("bob").privateKey!!
        ringing.get().findViewById<View>(R.id.button_write_message).performClick()
        val replies = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Item 1 of the reply list; its text is the call_you_right_back string checked below.
        shadowOf(replies).clickOnItem(1)
        val text = ringing.get().getString(R.string.call_you_right_back)
        Bob.gets(textsAtBob, bobKey, text)
        // Alice's side also stores the reply, as the last message of her chat with bob.
        val chat = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!
        assertEquals(text, ChatRepository.getInstance().getLastMessage(chat.id)!!.body)
        // A quick reply also refuses the call, so the same ending applies.
        callerIsToldAndTheCallEnds()
    }
}

class IncomingCallAnsweredTest : BobCallsAlice() {
    @Test
    fun theAnsweredCallShowsEndAndItsClickHangsUp() {
        ringing.get().findViewById<View>(R.id.button_answer_call).performClick()
        val end = ringing.get().findViewById<View>(R.id.button_end_call)
        // After answering, the End button is shown.
        assertTrue(end.isShown)
        end.performClick()
        var bye = atBob.poll(10, TimeUnit.SECONDS)!!
        while (bye.getString("type") != "bye") bye = atBob.poll(10, TimeUnit.SECONDS)!!   // the answer and candidates go first
        until { ringing.get().isFinishing }
        assertEquals(1, ApplicationSingleton.getSessionVersion())
    }
}

class IncomingCallNotificationTest : BobCallsAlice() {
    @Test
    fun theRunningCallsNotificationNamesTheCallerAfterATimerTick() {
        val app = ApplicationSingleton.instance
        // the services the app starts, run as Android runs them: the call's notification, then the answered call's timer
        Robolectric.buildService(VoiceCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        ringing.get().findViewById<View>(R.id.button_answer_call).performClick()
        // Waits until the app asks for CountUpTimer, then builds it by hand, since Robolectric
        // only records service starts.
        until { shadowOf(app).peekNextStartedService()?.component?.className == CountUpTimer::class.java.name }
        Robolectric.buildService(CountUpTimer::class.java, shadowOf(app).nextStartedService).create()
        until { ringing.get().findViewById<TextView>(R.id.progress_call).text.isNotEmpty() }   // a tick
        // Reads the notification posted under id 290; its title must name the caller once the
        // timer has ticked.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(290)
        assertEquals(app.getString(R.string.voice_call_ongoing), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
    }
}
