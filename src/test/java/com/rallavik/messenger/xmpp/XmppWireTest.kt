package com.rallavik.messenger.xmpp

import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.network.api.requests.RequestUserKey
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import com.rallavik.messenger.xmpp.extensions.MessageTypeExtension
import com.rallavik.messenger.xmpp.extensions.ReceivedExtension
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.jxmpp.jid.impl.JidCreate

/**
 * The 1:1 wire path against the project's prosody and REST replacement (hosts/start.sh, started
 * by SignedIn when not running): the sender takes the recipient's public key from the REST key endpoint,
 * seals the body with CryptoHelper into the app's TextMessage and sends it over direct TLS pinned
 * to the test certificate; the recipient's registered providers parse the custom elements, the
 * body opens with the private key its login returned, and its received marker gets back.
 */
class XmppWireTest {
    @Test
    fun sealedTextReachesTheContactAndItsReceivedMarkerComesBack() {
        ExtensionProviders.register()
        val mobileId = UUID.randomUUID().toString()
        val aliceLogin = SignedIn.restLogin("alice", mobileId)
        val bobKey = SignedIn.restLogin("bob").privateKey!!
        val bobPublic = SignedIn.api.getJidKey(aliceLogin.userWebLogin!!.token!!, mobileId,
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
