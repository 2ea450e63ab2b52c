package com.rallavik.messenger.attachments

import android.os.Looper
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.network.Hosts
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import eu.geekplace.javapinning.JavaPinning
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.robolectric.Shadows.shadowOf

/** Test code: bob as a plain Smack client (as XmppWireTest connects), with his private key. */
class Bob : AutoCloseable {
    val privateKey = SignedIn.restLogin("bob").privateKey!!
    val inbox = LinkedBlockingQueue<Message>()
    val connection: XMPPTCPConnection = run { ExtensionProviders.register(); SignedIn.smack("bob", "MessengerClient") }

    init {
        connection.addAsyncStanzaListener({ inbox.add(it as Message) }, MessageTypeFilter.CHAT)
    }

    /** The next chat message with a body of [type] bob gets, the app's main looper running meanwhile. */
    fun next(type: String, seconds: Int = 20): Message {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val m = inbox.poll() ?: run { Thread.sleep(50); null } ?: continue
            if (m.body != null && m.toXML("").toString().contains(">$type<")) return m
        }
        throw AssertionError("bob got no $type message")
    }

    override fun close() = connection.disconnect()
}
