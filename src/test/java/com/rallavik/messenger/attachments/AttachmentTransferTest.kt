package com.rallavik.messenger.attachments

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.File
import com.rallavik.messenger.xmpp.ConnectionManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Attachments through the S3 host (s3rver), the app signed in as alice, bob a plain Smack client.
 * Alice picks a PDF in the chat with bob: it is encrypted, uploaded and the file message goes out;
 * bob opens the message, fetches the object and decrypts it. Bob sends a voice note the way the
 * app does: the app takes it in, MediaDownloader fetches it and the local copy opens with its key.
 * (Upload first: the S3 client keeps state of a previous test's process.)
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AttachmentTransferTest {
    /** Each test opens its own XMPP session; the one of the test before is closed. */
    @After
    fun disconnect() = ConnectionManager.getInstance().disconnect()

    @Test
    fun pickedDocumentReachesBobEncryptedThroughS3() {
        SignedIn.asUser("alice", xmpp = true)
        Bob().use { bob ->
            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(ChatActivity::class.java,
                    Intent(app, ChatActivity::class.java).putExtra("jid", chat)).setup().get()

            // the device's document picker
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("file/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.documentsui"; name = "PickActivity" } })

            activity.findViewById<View>(R.id.attachmentsButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = activity.supportFragmentManager.fragments.filterIsInstance<AttachmentsBottomSheetFragment>().single()
            sheet.dialog!!.findViewById<View>(R.id.galleryDocument).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val pick = shadowOf(activity).nextStartedActivityForResult
            val content = "%PDF-1.4 informe trimestral".toByteArray()
            val pdf = File(app.cacheDir, "informe.pdf").apply { writeBytes(content) }
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))

            assertArrayEquals(content, Bob.fetched(bob.next("file"), bob.privateKey))
        }
    }

    @Test
    fun voiceNoteFromBobIsDownloadedAndOpens() {
        SignedIn.asUser("alice", xmpp = true)
        Bob().use { bob ->
            val voice = ByteArray(4096) { (it * 7).toByte() }
            val stanza = Bob.mediaToAlice("audio", voice, "audio/x-m4a")
            bob.connection.sendStanza(stanza)
            val stored = Bob.downloaded(stanza.stanzaId)
            assertArrayEquals(voice, CryptoHelper.decryptFile(File(stored.localPath), stored.key))
        }
    }
}
