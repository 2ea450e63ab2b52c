package com.rallavik.messenger.attachments

import android.os.Looper
import com.google.gson.Gson
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.network.api.requests.RequestUserKey
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.TextMessage
import java.io.File
import java.util.UUID
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RuntimeEnvironment
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import java.util.concurrent.LinkedBlockingQueue
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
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
    fun next(type: String, seconds: Int = 20): Message = next(inbox, type, seconds)

    override fun close() = connection.disconnect()

    companion object {
        /** The next chat message with a body of [type] in [inbox], the app's main looper running meanwhile. */
        fun next(inbox: LinkedBlockingQueue<Message>, type: String, seconds: Int = 20): Message {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                val m = inbox.poll() ?: run { Thread.sleep(50); null } ?: continue
                if (m.body != null && m.toXML("").toString().contains(">$type<")) return m
            }
            throw AssertionError("bob got no $type message")
        }

        /** A [type] message from bob to alice as the app sends one: [content] encrypted into S3, the attachment sealed for alice. */
        fun mediaToAlice(type: String, content: ByteArray, contentType: String, extraParams: String = "", selfDestruction: Int = 0): Message {
            val app = RuntimeEnvironment.getApplication()
            var sealed: File? = null
            var key = ""
            CryptoHelper.encryptFile(File(app.cacheDir, "bob-$type").apply { writeBytes(content) }) { f, k -> sealed = f; key = k }
            ChatUtils.getOrCreateS3Client()!!.putObject("example-media-bucket", sealed!!.name, sealed)
            val body = Gson().toJson(Attachment("", "", "", key, sealed!!.name, "", "", content.size.toLong(), 3000, contentType, type, extraParams))
            val mobileId = UUID.randomUUID().toString()
            val login = SignedIn.restLogin("bob", mobileId)
            val alicePublic = SignedIn.api.getJidKey(login.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/keys/public/userKey/jid/",
                    RequestUserKey("alice@xmpp-service", 1)).execute().body()!!.publicKey
            return TextMessage(Message.Type.chat, "Bob", CryptoHelper.encryptWithPublicKey(body, alicePublic), type, selfDestruction, 1).build()
                    .apply { setTo(JidCreate.entityBareFrom("alice@xmpp-service")) }
        }

        /** The content of the attachment [message] carries (sealed for [privateKey]): fetched from S3 and decrypted. */
        fun fetched(message: Message, privateKey: String): ByteArray {
            val attachment = Attachment.convertToAttachment(CryptoHelper.decryptWithPrivateKey(message.body, privateKey))
            val stored = File(RuntimeEnvironment.getApplication().cacheDir, "fetched-${attachment.filename}")
            ChatUtils.getOrCreateS3Client()!!.getObject("example-media-bucket", attachment.filename).objectContent
                    .use { input -> stored.outputStream().use { input.copyTo(it) } }
            return CryptoHelper.decryptFile(stored, attachment.key)
        }

        /** The attachment of [id] once the app has downloaded it (local copy set, message marked), the main looper running meanwhile. */
        fun downloaded(id: String, seconds: Int = 20): Attachment {
            var stored: Attachment? = null
            var marked = false
            SignedIn.waitFor(seconds) {
                ChatDatabase.getMessageDatabase().getAttachmentsForMessage(id) { if (it != null) stored = it }
                ChatDatabase.getMessageDatabase().getMessageById(id) { marked = it != null && it.isDownloaded() }
                !stored?.localPath.isNullOrEmpty() && marked
            }
            return stored?.takeIf { it.localPath.isNotEmpty() } ?: throw AssertionError("$id was not downloaded")
        }
    }
}
