/*
 * Walks the gallery path that starts from the chat screen. A fake media store with one image feeds
 * the albums, album details and viewer screens, and the viewer's button hands the photo back to
 * ChatActivity, which sends it to bob. The test then decrypts what bob got and checks that the
 * thumbnail decodes. Finally it checks that alice's own row draws the picture and that a tap opens
 * it full screen. Every screen is started through start, so AliceAndBob tears it down.
 */
package com.rallavik.messenger.chat

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.gallery.FakeMediaStore
import app.gallery.Ids
import app.gallery.local.CachedMediaSource
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.chat.media.FullScreenViewActivity
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.multimedia.presentation.activities.AlbumDetailsActivity
import com.rallavik.multimedia.presentation.activities.AlbumsActivity
import com.rallavik.multimedia.presentation.activities.ViewerActivity
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The gallery opened from the chat screen: the photo picked there is sent to bob as an image message
 * with its thumbnail; alice's row shows it and opens it full screen.
 */
@RunWith(RobolectricTestRunner::class)
class ChatGalleryTest : AliceAndBob() {
    /**
     * Waits up to 100 rounds of idle(100) until the adapter has more than position items, lays out
     * at 480x2000, and returns that row's view. The !! fails if the row falls outside the laid-out
     * area.
     */
    private fun RecyclerView.row(position: Int): View {
        repeat(100) { if ((adapter?.itemCount ?: 0) <= position) idle(100) }
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun aPhotoPickedFromTheChatsGalleryIsSentToBob() {
        // The fake store is installed and the read permission granted before any gallery screen
        // queries media.
        FakeMediaStore.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The cached current album is cleared so that an album chosen in another test is not
        // reused.
        CachedMediaSource.instance.clearCurrentAlbum()
        FakeMediaStore.addImage("Camera", "foto", 40, 30, 1)
        bobSays("Mándame una foto")
        val chat = openChatWithBob()

        chat.findViewById<View>(R.id.attachmentsButton).performClick()
        idle()
        val sheet = chat.supportFragmentManager.fragments.filterIsInstance<AttachmentsBottomSheetFragment>().single()
        // The sheet's buttons live in its dialog, not in the activity's views.
        sheet.dialog!!.findViewById<View>(R.id.galleryMultimedia).performClick()
        idle()
        val albums = start(AlbumsActivity::class.java, shadowOf(chat).nextStartedActivity)
        albums.findViewById<RecyclerView>(Ids.recyclerView).row(0).performClick()
        val details = start(AlbumDetailsActivity::class.java, shadowOf(albums).nextStartedActivity)
        // A long press selects the photo; forward_multimedia then opens the viewer with it.
        details.findViewById<RecyclerView>(Ids.recyclerView).row(0).performLongClick()
        idle()
        details.findViewById<View>(Ids.forward_multimedia).performClick()
        val viewer = start(ViewerActivity::class.java, shadowOf(details).nextStartedActivity)
        viewer.findViewById<View>(com.app.gallery.R.id.fab).performClick()

        // ChatActivity's GalleryListener sends it: bob gets an image message, alice's store holds it
        var got: Message? = null
        // Up to 300 rounds: run the main looper, then wait up to 100 ms on bob's queue. Stanzas
        // whose XML lacks ">image<" are dropped, so only the image message ends the loop.
        repeat(300) { if (got == null) { idle(); got = atBob.poll(100, TimeUnit.MILLISECONDS)?.takeIf { ">image<" in it.toXML("").toString() } } }
        assertTrue(got != null)
        val chatId = ChatManager2.getInstance().getChat(JidRallavik("bob@xmpp-service"))!!.id
        assertEquals("image", ChatRepository.getInstance().getLastMessage(chatId)!!.messageType)

        // the photo travels with its thumbnail, which bob's row draws
        val sent = Attachment.convertToAttachment(CryptoHelper.decryptWithPrivateKey(got!!.body, SignedIn.restLogin("bob").privateKey!!))
        val thumbnail = Base64.decode(sent.thumbnail, Base64.DEFAULT)
        // The base64 thumbnail must be non-empty and decode to a bitmap of positive height.
        // decodeByteArray returns null on undecodable bytes, which counts as height 0.
        assertTrue(thumbnail.isNotEmpty() && (BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)?.height ?: 0) > 0)
        // alice's own row shows the picture, and a tap opens it full screen
        var picture: ImageView? = null
        // Retried because the picture loads asynchronously; the last row's image view must end up
        // with a drawable of positive height.
        SignedIn.waitFor { val list = messages(chat)
            picture = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemView?.findViewById(R.id.imageView2)
            (picture?.drawable?.intrinsicHeight ?: 0) > 0 }
        assertTrue(picture!!.height > 0 && (picture!!.drawable?.intrinsicHeight ?: 0) > 0)
        var full: Intent? = null
        // The lambda stores the first started intent it sees in full and returns true once one
        // exists.
        tapRow(chat, got!!.stanzaId, R.id.imageView2) { shadowOf(chat).nextStartedActivity?.also { full = it } != null }
        assertEquals(FullScreenViewActivity::class.java.name, full?.component?.className)
    }
}
