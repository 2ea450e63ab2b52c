package com.rallavik.messenger.xmpp

import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.network.api.RestApi
import com.rallavik.messenger.network.api.requests.RequestLoginRequest
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import com.rallavik.messenger.network.api.requests.RequestUserKey
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import com.rallavik.messenger.xmpp.extensions.MessageTypeExtension
import com.rallavik.messenger.xmpp.extensions.ReceivedExtension
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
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
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.jxmpp.jid.impl.JidCreate
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The 1:1 wire path against the project's prosody and REST replacement (hosts/start.sh, started
 * here when not running): the sender takes the recipient's public key from the REST key endpoint,
 * seals the body with CryptoHelper into the app's TextMessage and sends it over direct TLS pinned
 * to the test certificate; the recipient's registered providers parse the custom elements, the
 * body opens with the private key its login returned, and its received marker gets back.
 */
class XmppWireTest {
    private val api: RestApi by lazy {
        if (Hosts.override == null) System.setProperty(Hosts.PROPERTY, "127.0.0.1")
        if (!answers(5223) || !answers(Hosts.REST_PORT)) ProcessBuilder("hosts/start.sh").inheritIO().start().waitFor()
        Retrofit.Builder().baseUrl(Hosts.restBaseUrl("https://messenger-backend.example/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(RestApi::class.java)
    }

    private fun answers(port: Int) = try { Socket(Hosts.override, port).close(); true } catch (e: Exception) { false }

    private fun login(email: String, password: String, mobileId: String) = api.run {
        changeSessionStatus(RequestSessionStatus(email, false, 1)).execute()
        rallavikMobileLogin(RequestLoginRequest(1, password, email, mobileId)).execute().body()!!
    }

    @Test
    fun sealedTextReachesTheContactAndItsReceivedMarkerComesBack() {
        ExtensionProviders.register()
        val mobileId = UUID.randomUUID().toString()
        val aliceLogin = login("alice@company.example", "alice-pass-1", mobileId)
        val bobKey = login("bob@company.example", "bob-pass-1", UUID.randomUUID().toString()).privateKey!!
        val bobPublic = api.getJidKey(aliceLogin.userWebLogin!!.token!!, mobileId,
                "/api/chat/rallavik-services/v1/keys/public/userKey/jid/", RequestUserKey("bob@xmpp-service", 1))
                .execute().body()!!.publicKey

        val alice = SignedIn.smack("alice", "MessengerClient")
        val bob = SignedIn.smack("bob", "MessengerClient")
        try {
            val atBob = LinkedBlockingQueue<Message>()
            val atAlice = LinkedBlockingQueue<Message>()
            bob.addAsyncStanzaListener({ atBob.add(it as Message) }, MessageTypeFilter.CHAT)
            alice.addAsyncStanzaListener({ atAlice.add(it as Message) }, MessageTypeFilter.CHAT)

            val text = "¿Nos vemos a las 5? ☕"
            val sent = TextMessage(Message.Type.chat, "Alice", CryptoHelper.encryptWithPublicKey(text, bobPublic), "text", 0, 1).build()
            sent.setTo(JidCreate.entityBareFrom("bob@xmpp-service"))
            val acked = LinkedBlockingQueue<String>()
            alice.addStanzaIdAcknowledgedListener(sent.stanzaId) { acked.add(it.stanzaId) }
            alice.sendStanza(sent)
            assertEquals(sent.stanzaId, acked.poll(10, TimeUnit.SECONDS))

            // offline stanzas of earlier tests arrive first
            val got = generateSequence { atBob.poll(10, TimeUnit.SECONDS) }.first { it.stanzaId == sent.stanzaId }
            assertNotEquals(text, got.body)
            assertEquals("chat.message", got.getExtension<SubtypeExtension>(SubtypeExtension.elementName, SubtypeExtension.namespace).subtype)
            assertEquals("text", got.getExtension<MessageTypeExtension>(MessageTypeExtension.defaultElementName, MessageTypeExtension.defaultNamespace).messageType)
            assertEquals(text, CryptoHelper.decryptWithPrivateKey(got.body, bobKey))

            bob.sendStanza(ReceivedMarkerMessage(Message.Type.chat, got.stanzaId, 1).build().apply { setTo(got.from.asBareJid()) })
            val markers = generateSequence { atAlice.poll(10, TimeUnit.SECONDS) }
                    .mapNotNull { it.getExtension<ReceivedExtension>(ReceivedExtension.elementName, ReceivedExtension.namespace)?.id }
            assertEquals(sent.stanzaId, markers.firstOrNull { it == sent.stanzaId })
        } finally {
            alice.disconnect()
            bob.disconnect()
        }
    }
}
