/*
 * Checks each media viewer the way the chat reaches it. received has bob send a media stanza built
 * by Bob.mediaToAlice and waits for its download. tap opens the chat and clicks views in that
 * message's row until the chat starts an activity. open asserts the class the intent targets and
 * then starts that activity. The assertions read what each viewer shows or holds: the caption, the
 * bitmap width, the decrypted file at the intent's path, or the player's state and its copied
 * file. The settings in @Before make media download on both mobile data and Wi-Fi, and they make
 * ShadowMediaPlayer report a fixed media length.
 */
package com.rallavik.messenger.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.rallavik.messenger.R
import com.rallavik.messenger.attachments.Bob
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.chat.media.FullScreenViewActivity
import com.rallavik.messenger.chat.media.MultimediaGridActivity
import com.rallavik.messenger.chat.media.SecretViewActivity
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.activities.ChatDetailActivity
import com.rallavik.messenger.chat.presentation.activities.PdfViewerActivity
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.PlayerActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The viewers, each opened the way the app opens it: bob sends the media as the app does (through
 * S3), the app downloads it, alice taps it in the chat (or in the chat's detail) and the viewer
 * shows what bob sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaViewersTest : AliceAndBob() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun settings() {
        // Every data source given to the shadow media player reports a duration of 4000 ms and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        // the user's choice in the settings: media are downloaded as they arrive
        GeneralPreferences.getInstance().setDataUse(1)
        GeneralPreferences.getInstance().setWifiUse(1)
    }

    /**
     * A 40 by 30 solid red PNG; the width of 40 is what the viewer tests look for in the shown
     * bitmap.
     */
    private fun picture(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Bob sends it, the app downloads it; returns the message id. */
    private fun received(type: String, content: ByteArray, contentType: String, extra: String = "", selfDestruction: Int = 0): String {
        // The caption JSON and the self-destruction value go into the stanza as given; the stanza
        // id is what later finds the row in the chat.
        val stanza = Bob.mediaToAlice(type, content, contentType, extra, selfDestruction)
        bob.sendStanza(stanza)
        Bob.downloaded(stanza.stanzaId)
        // Idles 500 ms after the download before anything is opened, so the chat is shown only
        // once the downloaded message has been handled.
        idle(500)
        return stanza.stanzaId
    }

    /** Taps [viewIds] one after another in the row of [id] in the chat with bob; returns the screen the chat starts. */
    private fun tap(id: String, vararg viewIds: Int): Intent {
        val chat = openChatWithBob()
        var next: Intent? = null
        // The loop idles 1000 ms before each tap. For every view but the last, done is true at
        // once, so tapRow clicks it a single time. For the last view, tapRow keeps clicking until
        // the chat has started an activity, which is kept in next. With lockButton then
        // imageView2, for example, i = 0 passes because 0 < 1, and i = 1 waits for the start.
        viewIds.forEachIndexed { i, viewId ->
            idle(1000)
            // nextStartedActivity removes the intent from the shadow's queue when it reads it, so
            // the intent is captured here, at the moment it is seen.
            tapRow(chat, id, viewId) { i < viewIds.size - 1 || shadowOf(chat).nextStartedActivity?.also { next = it } != null }
        }
        // The !! fails here if the last view never led to a started activity within tapRow's
        // rounds.
        return next!!
    }

    private fun <T : android.app.Activity> open(intent: Intent, type: Class<T>): T {
        // The intent's component must name the expected class before the activity is started with
        // that same intent.
        assertEquals(type.name, intent.component!!.className)
        return start(type, intent).also { idle(1000) }
    }

    /**
     * The cast fails if the image view holds any drawable other than a BitmapDrawable.
     */
    private fun shownBitmap(image: ImageView): Bitmap = (image.drawable as BitmapDrawable).bitmap

    @Test
    fun imageOpensFullScreenWithItsCaption() {
        val id = received("image", picture(), "image/png", "{\"text\":\"Playa\"}")
        val viewer = open(tap(id, R.id.imageView2), FullScreenViewActivity::class.java)
        // The pager is taken as the first child of layout_container, and a count of 1 means only
        // the one received image is paged.
        val pager = (viewer.findViewById<ViewGroup>(R.id.layout_container)).getChildAt(0) as ViewPager
        assertEquals(1, pager.adapter!!.count)
        idle(1000)
        assertEquals("Playa", viewer.findViewById<TextView>(R.id.photoDescription).text.toString())
        assertEquals(40, shownBitmap(viewer.findViewById(R.id.imgDisplay)).width)
    }

    @Test
    fun sharedFilesOfTheChatDetailListTheImageAndOpenIt() {
        val id = received("image", picture(), "image/png", "{\"text\":\"\"}")
        // The detail screen is started directly with bob's jid as its jid extra, not through the
        // chat.
        val detail = start(ChatDetailActivity::class.java, Intent(app, ChatDetailActivity::class.java).putExtra("jid", "bob@xmpp-service"))
        detail.findViewById<View>(R.id.linearFileShare).performClick()
        idle(300)
        val grid = open(shadowOf(detail).nextStartedActivity, MultimediaGridActivity::class.java)
        val cells = grid.findViewById<RecyclerView>(R.id.grid_recycler).apply {
            // The grid is measured and laid out by hand at 1000 by 2000 px so that the
            // RecyclerView creates its view holders; without a layout,
            // findViewHolderForAdapterPosition would return null.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 2000)
        }
        assertEquals(1, cells.adapter!!.itemCount)
        cells.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.grid_image).performClick()
        val full = shadowOf(grid).nextStartedActivity
        assertEquals(FullScreenViewActivity::class.java.name, full.component!!.className)
        // The full-screen intent must carry the received message's id under the media_id extra.
        assertEquals(id, full.getStringExtra("media_id"))
    }

    /** (Android's PdfRenderer, which the PDF view stand-in draws with, has no native side under Robolectric here.) */
    @Test
    fun pdfOpensInThePdfViewer() {
        val pdf = onePagePdf()
        val id = received("file", pdf, "application/pdf", "{\"text\":\"informe.pdf\"}")
        val viewer = open(tap(id, R.id.document_layout), PdfViewerActivity::class.java)
        assertEquals(Bob.downloaded(id).localPath, viewer.intent.getStringExtra("path"))
        // Decrypting the file at the intent's path with the intent's key must give back exactly
        // the bytes bob sent.
        assertArrayEquals(pdf, CryptoHelper.decryptFile(File(viewer.intent.getStringExtra("path")!!), viewer.intent.getStringExtra("key")!!))
        // The viewer must still be open once the file has been handed to it.
        assertFalse(viewer.isFinishing)
    }

    @Test
    fun videoPlaysInThePlayer() {
        // 5000 bytes that follow i % 251: byte 251 is 0 again and byte 300 is 49. The content only
        // has to match byte for byte later.
        val video = ByteArray(5000) { (it % 251).toByte() }
        val id = received("video", video, "video/mp4", "{\"watermark\":0}")
        val intent = tap(id, R.id.button_play)
        val player = open(intent, PlayerActivity::class.java)
        // The player and its copied file are private fields, so they are read by reflection;
        // renaming either field in PlayerActivity makes this test fail.
        val exo = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as SimpleExoPlayer
        assertEquals(Player.STATE_READY, exo.playbackState)
        val copy = PlayerActivity::class.java.getDeclaredField("tempFile").apply { isAccessible = true }.get(player) as File
        // The temporary file the player uses must hold exactly the bytes bob sent.
        assertArrayEquals(video, copy.readBytes())
    }

    @Test
    fun selfDestructingImageOpensInTheSecretViewer() {
        val id = received("image", picture(), "image/png", "{\"text\":\"Secreto\"}", selfDestruction = 30)
        // the private row opens with its lock, then the image is tapped
        val viewer = open(tap(id, R.id.lockButton, R.id.imageView2), SecretViewActivity::class.java)
        // The secret viewer receives the message id under the upper-case key MEDIA_ID, unlike the
        // media_id key in the full-screen intent.
        assertEquals(id, viewer.intent.getStringExtra("MEDIA_ID"))
        assertEquals(40, shownBitmap(viewer.findViewById(R.id.imgDisplay)).width)
    }

    /** A one-page PDF (200 x 100 points), written out with its cross-reference table. */
    private fun onePagePdf(): ByteArray {
        // Object 1 is the catalog, which points to the page tree in object 2, which lists the
        // single page in object 3.
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Resources << >> >>")
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each object's offset is the builder length just before the object is appended; since all
        // of the text is ASCII, characters equal bytes. For example, the nine-character header
        // puts object 1 at offset 9.
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        // The table also holds the free entry for object 0, so it has objects.size + 1 = 4
        // entries.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry takes 20 bytes: a zero-padded 10-digit offset, a 5-digit generation, n, and a
        // space before the newline. Object 1 gives 0000000009 00000 n.
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        // startxref repeats the offset of the xref keyword recorded above, which is how a reader
        // finds the table from the end of the file.
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString().toByteArray()
    }
}

/**
 * Taps [viewId] in the row of message [id] in [chat] until [done]: a row wires some clicks only once
 * its attachment is read (posted to the main looper), and the list may rebind it meanwhile.
 */
fun AliceAndBob.tapRow(chat: ChatActivity, id: String, viewId: Int, done: () -> Boolean) {
    // There are at most 10 rounds. If done never holds, the function returns without failing, and
    // the caller's own check reports it.
    repeat(10) {
        val list = messages(chat)
        val adapter = list.adapter as MessageListAdapter
        // The position is looked up by message id in every round because a rebind can move the
        // row; first throws if the message is not in the adapter.
        val row = (0 until adapter.itemCount).first { adapter.getChatMessage(it).id == id }
        // A row that is not laid out has no view holder, so the click is skipped for that round.
        list.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<View>(viewId)?.performClick()
        // The condition is handed to SignedIn.waitFor with 2, and the loop ends as soon as that
        // call reports true.
        if (com.rallavik.messenger.SignedIn.waitFor(2, done)) return
    }
}
