package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.network.api.RestApi
import com.rallavik.messenger.network.api.requests.RequestLoginRequest
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import eu.geekplace.javapinning.JavaPinning
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * PENDING (move to src/test/java once ConnectionManager and MessageSender compile with the app):
 * the app signs in to prosody as alice through ConnectionManager, sends a text to bob through
 * MessageSender (a plain Smack client here), and stores the reply bob sends back.
 */
@RunWith(RobolectricTestRunner::class)
class MessageSenderTest {
    private fun answers(port: Int) = try { Socket(Hosts.override, port).close(); true } catch (e: Exception) { false }

    @Test
    fun textGoesOutSealedAndTheReplyIsStoredOpened() {
        if (Hosts.override == null) System.setProperty(Hosts.PROPERTY, "127.0.0.1")
        if (!answers(5223) || !answers(Hosts.REST_PORT)) ProcessBuilder("hosts/start.sh").inheritIO().start().waitFor()
        val api = Retrofit.Builder().baseUrl(Hosts.restBaseUrl("https://messenger-backend.example/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(RestApi::class.java)
        fun login(email: String, password: String, mobileId: String) = api.run {
            changeSessionStatus(RequestSessionStatus(email, false, 1)).execute()
            rallavikMobileLogin(RequestLoginRequest(1, password, email, mobileId)).execute().body()!!
        }
        val mobileId = UUID.randomUUID().toString()
        val alice = login("alice@company.example", "alice-pass-1", mobileId)
        val bobKey = login("bob@company.example", "bob-pass-1", UUID.randomUUID().toString()).privateKey!!
        // the signed-in state the login screen leaves: alice's private key where hashedJid reads it
        ChatDatabase.getUserStorage().saveUserKey("alice@xmpp-service", alice.privateKey!!)

        val tls = JavaPinning.forPin(Hosts.XMPP_TEST_PIN)
        val bob = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setSocketFactory(tls.socketFactory)
                .setCustomSSLContext(tls).setXmppDomain("xmpp-service").setHostAddress(InetAddress.getByName(Hosts.override))
                .setPort(5223).setUsernameAndPassword("bob", "bob-pass-1").build()).apply { connect(); login() }
        val atBob = LinkedBlockingQueue<Message>()
        bob.addAsyncStanzaListener({ atBob.add(it as Message) }, MessageTypeFilter.CHAT)
        try {
            ConnectionManager.getInstance().login("alice", "alice-pass-1", alice.userWebLogin!!.token!!)
            repeat(100) { if (!ConnectionManager.getInstance().isAuthenticated()) Thread.sleep(100) }
            assertTrue(ConnectionManager.getInstance().isAuthenticated())

            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            MessageSender.getInstance().sendText(chat, "Hola Bob", null)
            var got = atBob.poll(10, TimeUnit.SECONDS)!!
            while (got.body == null || got.body == "chat.marker" || got.body.isEmpty()) got = atBob.poll(10, TimeUnit.SECONDS)!!
            assertEquals("Hola Bob", CryptoHelper.decryptWithPrivateKey(got.body, bobKey))

            val alicePublic = api.getJidKey(alice.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/keys/public/userKey/jid/",
                    com.rallavik.messenger.network.api.requests.RequestUserKey("alice@xmpp-service", 1)).execute().body()?.publicKey
            val reply = TextMessage(Message.Type.chat, "Bob", CryptoHelper.encryptWithPublicKey("Hola Alice", alicePublic ?: ""), "text", 0, 1).build()
            reply.setTo(JidCreate.entityBareFrom("alice@xmpp-service"))
            bob.sendStanza(reply)
            repeat(100) { if (!ChatRepository.getInstance().hasMessage(reply.stanzaId)) Thread.sleep(100) }
            assertTrue(ChatRepository.getInstance().hasMessage(reply.stanzaId))
            assertEquals("Hola Alice", ChatRepository.getInstance().getLastMessage(chat.id)?.body)
        } finally {
            ConnectionManager.getInstance().disconnect()
            bob.disconnect()
        }
    }
}
