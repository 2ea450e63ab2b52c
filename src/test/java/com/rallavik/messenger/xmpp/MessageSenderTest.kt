package com.rallavik.messenger.xmpp

import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.api.requests.RequestUserKey
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.adapter.DialogsAdapter2
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.chat.presentation.fragments.DialogsFragment
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.R
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Bob as a plain Smack client on the project's prosody (the second party of the chat tests). */
object Bob {
    /** Reads the next "chat.message" stanza with a body from [queue]. */
    fun nextText(queue: LinkedBlockingQueue<Message>): Message {
        var got = poll(queue)
        while (got.body.isNullOrEmpty() || got.body.startsWith("chat.")) got = poll(queue)
        return got
    }

    /** The next stanza within 30 s, as the group tests wait, running the main looper meanwhile (REST answers arrive there). */
    private fun poll(queue: LinkedBlockingQueue<Message>): Message {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); queue.poll(100, TimeUnit.MILLISECONDS)?.let { return it } }
        throw AssertionError("no stanza within 30 s")
    }

    /** Reads from [queue] the text that opens to [text] with [key] (earlier ones, e.g. offline copies, are skipped). */
    fun gets(queue: LinkedBlockingQueue<Message>, key: String, text: String): Message {
        var got = nextText(queue)
        while (CryptoHelper.decryptWithPrivateKey(got.body, key) != text) got = nextText(queue)
        return got
    }

    /** A text (or a message of [type] whose body is [text]) from [user] to alice, sealed with alice's public key as the app does. */
    fun textToAlice(user: String, text: String, type: String = "text"): Message {
        val mobileId = java.util.UUID.randomUUID().toString()
        val login = SignedIn.restLogin(user, mobileId)
        val alicePublic = SignedIn.api.getJidKey(login.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/keys/public/userKey/jid/",
                RequestUserKey("alice@xmpp-service", 1)).execute().body()!!.publicKey
        return TextMessage(Message.Type.chat, user, CryptoHelper.encryptWithPublicKey(text, alicePublic), type, 0, 1).build()
                .apply { setTo(JidCreate.entityBareFrom("alice@xmpp-service")) }
    }
}

/** The app, signed in as alice, sends a text to bob through MessageSender and stores bob's reply. */
@RunWith(RobolectricTestRunner::class)
class MessageSenderTest {
    @After
    fun disconnect() = ConnectionManager.getInstance().disconnect()

    @Test
    fun textGoesOutSealedAndTheReplyIsStoredOpened() {
        SignedIn.asUser("alice", xmpp = true)
        val bobKey = SignedIn.restLogin("bob").privateKey!!
        val bob = SignedIn.smack("bob")
        val atBob = LinkedBlockingQueue<Message>()
        bob.addAsyncStanzaListener({ atBob.add(it as Message) }, MessageTypeFilter.CHAT)
        try {
            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            MessageSender.getInstance().sendText(chat, "Hola Bob", null)
            Bob.gets(atBob, bobKey, "Hola Bob")

            val reply = Bob.textToAlice("bob", "Hola Alice")
            bob.sendStanza(reply)
            repeat(100) { if (!ChatRepository.getInstance().hasMessage(reply.stanzaId)) Thread.sleep(100) }
            assertTrue(ChatRepository.getInstance().hasMessage(reply.stanzaId))
            assertEquals("Hola Alice", ChatRepository.getInstance().getLastMessage(chat.id)?.body)
        } finally {
            bob.disconnect()
        }
    }
}

/** What bob sends while alice's app is offline waits at the server: her chat with him shows all of it once the app signs in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")   // a screen tall enough for every row
class OfflineMessagesTest {
    @After
    fun disconnect() = ConnectionManager.getInstance().disconnect()

    @Test
    fun textsAFileAndAContactSentWhileAliceWasOfflineShowInHerChatWithBob() {
        SignedIn.asUser("alice")   // the app holds her account, with no XMPP session yet
        val bob = SignedIn.smack("bob")
        val sent = listOf(Bob.textToAlice("bob", "Hola Alice"), Bob.textToAlice("bob", "¿Sigues ahí?"),
                com.rallavik.messenger.attachments.Bob.mediaToAlice("file", "Léeme".toByteArray(), "text/plain", "{\"text\":\"nota.txt\"}"),
                Bob.textToAlice("bob", Gson().toJson(Attachment.createContactAttachment("", "", "Carol", "600100200")), "contact"))
        sent.forEach { bob.sendStanza(it) }
        bob.disconnect()

        ConnectionManager.getInstance().startSession("alice", "alice-pass-1")   // her app signs in
        assertTrue(SignedIn.waitFor { sent.all { ChatRepository.getInstance().hasMessage(it.stanzaId) } })
        val chat = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!
        val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent(ApplicationSingleton.instance, ChatActivity::class.java).putExtra("jid", chat)).setup().get()
        val list = screen.findViewById<RecyclerView>(ViewIds.recyclerChatMessages)
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
                else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())
        assertTrue(SignedIn.waitFor { texts(list).containsAll(listOf("Hola Alice", "¿Sigues ahí?", "nota.txt", "Carol", "600100200")) })
        // in the order bob sent them; the chats tab has one row for bob, previewing the last one
        val adapter = list.adapter as MessageListAdapter
        assertEquals(sent.map { it.stanzaId }, (0 until adapter.itemCount).map { adapter.getChatMessage(it).id }.filter { id -> sent.any { it.stanzaId == id } })
        val tab = Robolectric.buildActivity(HomeActivity::class.java).setup().get().supportFragmentManager.fragments.filterIsInstance<DialogsFragment>().single()
        val rows = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as DialogsAdapter2
        assertTrue(SignedIn.waitFor { rows.itemCount > 0 })
        assertEquals(listOf("contact"), (0 until rows.itemCount).map { rows.getItem(it)!! }.filter { it.remoteJid.bareJidString == "bob@xmpp-service" }.map { it.lastMessageType })
    }
}
