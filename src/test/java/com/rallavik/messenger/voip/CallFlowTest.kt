package com.rallavik.messenger.voip

import android.app.KeyguardManager
import android.content.Intent
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.SignalingMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A call from alice (the app) to bob (a plain XMPP client) over prosody: offer, answer, bye, logged. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    companion object {
        /** A plain Smack client for [user], collecting the signaling payloads it gets. */
        fun connect(user: String, got: LinkedBlockingQueue<JSONObject>): XMPPTCPConnection {
            return SignedIn.smack(user, "MessengerClient").apply {
                addAsyncStanzaListener({ (it as Message).body?.let { b -> got.add(JSONObject(b)) } }, MessageTypeFilter.CHAT)
            }
        }

        fun XMPPTCPConnection.signal(to: String, json: JSONObject) =
                sendStanza(SignalingMessage(json.toString()).build().apply { setTo(JidCreate.entityBareFrom(to)) })

        /** The phone's lock screen is on (Robolectric's keyguard then takes the dismiss request). */
        fun lockScreen() = shadowOf(ApplicationSingleton.instance.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        fun until(what: () -> Boolean) = assertTrue(SignedIn.waitFor(10, what))
    }

    @Test
    fun aCallGoesFromOfferToAnsweredToEndedAndTheLogHoldsIt() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        val atBob = LinkedBlockingQueue<JSONObject>()
        val bob = connect("bob", atBob)
        try {
            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            val before = CallCache.instance.getCalls().map { it.callId }
            val intent = Intent(ApplicationSingleton.instance, VoiceCallOutgoingActivity::class.java)
                    .putExtra("extra_jid_outgoing", chat).putExtra("extra_is_voice_call", false)
            lockScreen()
            val screen = Robolectric.buildActivity(VoiceCallOutgoingActivity::class.java, intent).setup().get()

            val offer = atBob.poll(10, TimeUnit.SECONDS)!!
            assertEquals("offer", offer.getString("type"))
            assertEquals(3, ApplicationSingleton.getSessionVersion())   // ringing
            bob.signal("alice@xmpp-service", JSONObject().put("type", "answer").put("sdp", offer.getString("sdp")))
            until { ApplicationSingleton.getSessionVersion() == 2 }     // connected
            assertEquals("candidate", atBob.poll(10, TimeUnit.SECONDS)!!.getString("type"))

            bob.signal("alice@xmpp-service", JSONObject().put("type", "bye"))
            until { ApplicationSingleton.getSessionVersion() == 1 && screen.isFinishing }
            val logged = CallCache.instance.getCalls().single { it.callId !in before }
            assertEquals("voice", logged.typeCall)
        } finally {
            bob.disconnect()
        }
    }
}
