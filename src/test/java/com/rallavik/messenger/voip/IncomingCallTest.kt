/*
 * Runs one incoming call from start to finish. Bob's offer makes the app start
 * VoiceIncomingCallActivity, which the test builds from the recorded intent. VoiceCallService is
 * built the same way, and its foreground notification's answer action is fired. The app's answer
 * reaches bob, bob sends bye, and the test checks that the screen closes and that exactly one new
 * call is logged with status 7.
 */
package com.rallavik.messenger.voip

import android.app.Notification
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.voip.CallFlowTest.Companion.connect
import com.rallavik.messenger.voip.CallFlowTest.Companion.lockScreen
import com.rallavik.messenger.voip.CallFlowTest.Companion.signal
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bob calls alice: the incoming screen opens, the call notification answers it, bob hangs up. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @Test
    fun anOfferOpensTheIncomingScreenAndTheNotificationsAnswerTakesTheCall() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        until { com.rallavik.messenger.events.SessionManager.getInstance().account != null }   // an offer needs the profile's jid
        val app = ApplicationSingleton.instance
        val atBob = LinkedBlockingQueue<JSONObject>()
        val bob = connect("bob", atBob)
        try {
            lockScreen()
            val before = CallCache.instance.getCalls().map { it.callId }
            val offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            bob.signal("alice@xmpp-service", JSONObject().put("type", "offer").put("sdp", offer))
            // peek waits for the start without consuming it; the next line then takes that intent.
            until { shadowOf(app).peekNextStartedActivity() != null }
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(VoiceIncomingCallActivity::class.java.name, opened.component!!.className)
            val screen = Robolectric.buildActivity(VoiceIncomingCallActivity::class.java, opened).setup().get()
            assertEquals(4, ApplicationSingleton.getSessionVersion())   // ringing

            // The ringing notification of VoiceCallService: decline and answer.
            val service = Robolectric.buildService(VoiceCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            // The foreground notification the service posted on its start command; its actions
            // must be decline, then answer.
            val ringing: Notification = shadowOf(service).lastForegroundNotification
            assertEquals(listOf(app.getString(com.rallavik.messenger.R.string.voice_call_decline), app.getString(com.rallavik.messenger.R.string.voice_call_answer)),
                    ringing.actions.map { it.title.toString() })
            // Its answer action, tapped: the host delivers it to the app's receiver.
            ringing.actions[1].actionIntent.send()
            // Version 2 once the app has taken the call.
            until { ApplicationSingleton.getSessionVersion() == 2 }
            var answer = atBob.poll(10, TimeUnit.SECONDS)!!
            while (answer.getString("type") == "candidate") answer = atBob.poll(10, TimeUnit.SECONDS)!!   // candidates may go first
            assertEquals("answer", answer.getString("type"))

            // Bob ends the call, and the incoming screen must then finish.
            bob.signal("alice@xmpp-service", JSONObject().put("type", "bye"))
            until { screen.isFinishing }
            val logged = CallCache.instance.getCalls().single { it.callId !in before }
            assertEquals(7, logged.status)   // an incoming call that was taken
        } finally {
            bob.disconnect()
        }
    }
}
