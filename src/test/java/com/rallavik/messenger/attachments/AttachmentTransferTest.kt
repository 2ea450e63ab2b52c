package com.rallavik.messenger.attachments

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.presentation.activities.PdfViewerActivity
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.File
import com.rallavik.messenger.xmpp.ConnectionManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
 * Alice picks a PDF in the chat with bob (a content:// URI, as the system picker gives): it is
 * encrypted, uploaded and the file message goes out; bob opens the message (its name and type),
 * fetches the object and decrypts it; alice's own row shows the name and opens her PDF. Bob sends
 * a voice note the way the app does: the app takes it in, MediaDownloader fetches it and the local
 * copy opens with its key.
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
            // the picker's answer: a content:// URI whose provider tells the name and the type
            Robolectric.setupContentProvider(PickedDocument::class.java, "com.android.providers.downloads.documents").apply {
                file = File(app.cacheDir, "4711").apply { writeBytes(content) }; name = "acta-junta-marzo.pdf"; type = "application/pdf" }
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/4711")))

            val message = bob.next("file")
            val attachment = Attachment.convertToAttachment(CryptoHelper.decryptWithPrivateKey(message.body, bob.privateKey))
            assertEquals("application/pdf", attachment.contentType)
            assertEquals("acta-junta-marzo.pdf", Attachment.convertExtrasToDocument(attachment.extraParams).text)
            assertArrayEquals(content, Bob.fetched(message, bob.privateKey))

            // alice's own row shows the name, and a tap opens her PDF in the viewer
            val list = activity.findViewById<RecyclerView>(R.id.recyclerChatMessages)
            var row: View? = null
            SignedIn.waitFor {
                list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1000, 2000)
                val adapter = list.adapter as MessageListAdapter
                row = (0 until adapter.itemCount).firstOrNull { adapter.getChatMessage(it).id == message.stanzaId }
                        ?.let { list.findViewHolderForAdapterPosition(it)?.itemView }
                row?.findViewById<TextView>(R.id.document_title)?.text?.toString() == "acta-junta-marzo.pdf"
            }
            assertEquals("acta-junta-marzo.pdf", row?.findViewById<TextView>(R.id.document_title)?.text?.toString())
            while (shadowOf(activity).nextStartedActivity != null) Unit // the picker's intent, started earlier
            row!!.findViewById<View>(R.id.document_layout).performClick()
            var viewer: Intent? = null
            SignedIn.waitFor { shadowOf(activity).nextStartedActivity?.also { viewer = it } != null }
            assertEquals(PdfViewerActivity::class.java.name, viewer?.component?.className)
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

/** Test code: the device's document provider as the system picker hands a file on, with its name and type. */
class PickedDocument : ContentProvider() {
    lateinit var file: File
    lateinit var name: String
    lateinit var type: String
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(name, file.length())) }
    override fun getType(uri: Uri) = type
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
