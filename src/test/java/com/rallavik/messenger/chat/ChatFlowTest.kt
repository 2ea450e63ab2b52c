package com.rallavik.messenger.chat

import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.DialogsFragment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.xmpp.Bob
import com.rallavik.messenger.xmpp.ConnectionManager
import java.util.concurrent.LinkedBlockingQueue
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alice (the app) and bob (a plain Smack client) chat, from the Home chats tab to ChatActivity. */
@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    private lateinit var bob: XMPPTCPConnection
    private val atBob = LinkedBlockingQueue<Message>()

    @Before
    fun signIn() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        SignedIn.asUser("alice", xmpp = true)
        bob = Bob.connect()
        bob.addAsyncStanzaListener({ atBob.add(it as Message) }, MessageTypeFilter.CHAT)
    }

    @After
    fun signOut() {
        bob.disconnect()
        ConnectionManager.getInstance().disconnect()
    }

    private fun idle(ms: Long = 0) {
        repeat((ms / 100).toInt() + 1) { shadowOf(Looper.getMainLooper()).idle(); if (ms > 0) Thread.sleep(100) }
    }

    @Test
    fun textFromBobOpensFromTheChatsTabAndTheAnswerReachesHim() {
        val hello = Bob.textToAlice("bob", "Hola Alice")
        bob.sendStanza(hello)
        repeat(100) { if (!ChatRepository.getInstance().hasMessage(hello.stanzaId)) Thread.sleep(100) }

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(1000)
        val tab = home.supportFragmentManager.fragments.filterIsInstance<DialogsFragment>().single()
        val list = tab.requireView().findViewById<RecyclerView>(com.rallavik.messenger.R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle(500)
        val open = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)

        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup().get()
        idle(1000)
        chat.findViewById<EditText>(ViewIds.messageEditText).setText("Hola Bob")
        chat.findViewById<android.view.View>(ViewIds.sendMessageButton).performClick()
        val got = Bob.nextText(atBob)
        assertEquals("Hola Bob", CryptoHelper.decryptWithPrivateKey(got.body, SignedIn.restLogin("bob").privateKey!!))
    }
}
