/*
 * Drives video attachments through Robolectric, with MediaMetadataRetriever shadows standing in
 * for the device's media layer. The first test clicks through ChatActivity's attachments sheet and
 * fakes the camera's result. It confirms the clip in ViewerActivity and runs the
 * VideoCompressorService the app started. Bob then waits for the message and decrypts the S3
 * object, and the chat is reopened to play the clip back. The other two tests call VideoCompressor
 * and TimeLineView directly. The order of steps matters: each idle() of the main looper lets work
 * posted by the previous click run before the next started activity or service is read.
 */
package com.rallavik.messenger.attachments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.util.LongSparseArray
import com.rallavik.messenger.videocompress.trimmervideo.view.TimeLineView
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.compression.VideoCompressor
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.utils.VideoCompressorService
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.presentation.activities.PlayerActivity
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.multimedia.presentation.activities.ViewerActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test code: the device's media layer for the recorded clip (Robolectric has no media codecs): a
 * 320x240 video of 3 s, one frame for its thumbnail.
 */
@Implements(MediaMetadataRetriever::class)
class DeviceVideo {
    /**
     * Both setDataSource overloads accept any path or Uri and do nothing, so whatever the app
     * points the retriever at yields the fixed metadata below.
     */
    @Implementation protected fun setDataSource(path: String) {}
    @Implementation protected fun setDataSource(context: Context, uri: Uri) {}
    /**
     * Any key not listed gives null; the duration is in milliseconds, so "3000" is the 3 s clip.
     */
    @Implementation protected fun extractMetadata(key: Int): String? = when (key) {
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> "320"
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> "240"
        MediaMetadataRetriever.METADATA_KEY_DURATION -> "3000"
        MediaMetadataRetriever.METADATA_KEY_BITRATE -> "400000"
        else -> null
    }
    /**
     * Both getFrameAtTime overloads ignore the time and option and return a new blank 320x240
     * bitmap, so every frame asked for has the same size.
     */
    @Implementation protected fun getFrameAtTime(timeUs: Long, option: Int, params: MediaMetadataRetriever.BitmapParams?): Bitmap =
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    @Implementation protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
}

/** Test code: a 320x180 clip of a minute whose container gives no bitrate. */
@Implements(MediaMetadataRetriever::class)
class VideoWithoutBitrate {
    @Implementation protected fun setDataSource(path: String) {}
    /**
     * The bitrate key is not listed here, so METADATA_KEY_BITRATE falls to else and gives null,
     * the case the large-clip test needs; 60000 ms is the minute.
     */
    @Implementation protected fun extractMetadata(key: Int): String? = when (key) {
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> "320"
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> "180"
        MediaMetadataRetriever.METADATA_KEY_DURATION -> "60000"
        else -> null
    }
}

/**
 * A video recorded in the chat with bob, as the app sends it: the attachments sheet's video button
 * opens the camera, the clip is confirmed in the gallery's viewer, VideoCompressorService runs
 * VideoSender (VideoCompressor, VideoSlimmer: a clip up to 10 MB is kept as it is), the file is
 * encrypted and uploaded to s3rver and bob gets the video message and decrypts the object.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceVideo::class])
class VideoSendTest {
    @Test
    fun recordedVideoReachesBobEncryptedThroughS3() {
        // Alice is signed in with XMPP so the app sends over a live connection; Bob() connects bob
        // as a second Smack client whose inbox collects chat stanzas.
        SignedIn.asUser("alice", xmpp = true)
        Bob().use { bob ->
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
            val activity = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("jid", chat)).setup().get()
            // the device's camera app
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), ResolveInfo().apply {
                // The ResolveInfo makes Robolectric's package manager report an activity for
                // ACTION_VIDEO_CAPTURE, which it otherwise resolves to nothing.
                activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "VideoCamera" } })

            activity.findViewById<View>(R.id.attachmentsButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The sheet's views live in its dialog, not the activity; single() fails the test
            // unless exactly one such fragment was added.
            activity.supportFragmentManager.fragments.filterIsInstance<AttachmentsBottomSheetFragment>().single()
                    .dialog!!.findViewById<View>(R.id.videoButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The intent the app launched for a result; the assert checks it is the video capture.
            val capture = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
            // the camera records into the file it was given
            val clip = "ftypmp42 clip de prueba".toByteArray()
            // Writing the bytes to the EXTRA_OUTPUT Uri plays the camera's part; they need not be
            // a real MP4 because DeviceVideo supplies all the metadata.
            app.contentResolver.openOutputStream(capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(clip) }
            // RESULT_OK comes back with an empty data Intent, since the clip is already at the
            // output Uri.
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
            shadowOf(Looper.getMainLooper()).idle()

            // the clip in the gallery's viewer: the user sends it
            val viewerIntent = shadowOf(activity).nextStartedActivity
            assertEquals(ViewerActivity::class.java.name, viewerIntent.component!!.className)
            Robolectric.buildActivity(ViewerActivity::class.java, viewerIntent).setup().get()
                    .findViewById<View>(com.app.gallery.R.id.fab).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            // the compressor service the app started
            val service = shadowOf(app).nextStartedService
            assertEquals(VideoCompressorService::class.java.name, service.component!!.className)
            Robolectric.buildService(VideoCompressorService::class.java, service).create().startCommand(0, 1)

            // The 40 s allow for compression, encryption and upload; bob.next idles the main
            // looper while it polls.
            val sent = bob.next("video", 40)
            // The decrypted S3 object must equal the 23-byte clip exactly, which holds because a
            // clip under 10 MB is sent as it is.
            assertArrayEquals(clip, Bob.fetched(sent, bob.privateKey))

            // alice's own video plays again from her chat, as her photos open
            val again = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("jid", chat)).setup().get()
            // A second ChatActivity on the same chat loads alice's sent message from storage.
            val list = again.findViewById<RecyclerView>(ViewIds.recyclerChatMessages)
            var player: Intent? = null
            // waitFor repeats the block until it returns true. Each pass lays the list out at
            // 1000x2000 so view holders get bound. It then finds the row whose message id is the
            // sent stanza id, clicks its play button, and checks whether PlayerActivity was
            // started.
            assertTrue("the player opened from alice's video row", SignedIn.waitFor {
                list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1000, 2000)
                val adapter = list.adapter as MessageListAdapter
                (0 until adapter.itemCount).firstOrNull { adapter.getChatMessage(it).id == sent.stanzaId }
                        ?.let { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.button_play)?.performClick() }
                // nextStartedActivity consumes one started intent per pass; any that is not the
                // player is dropped.
                shadowOf(again).nextStartedActivity?.takeIf { it.component?.className == PlayerActivity::class.java.name }?.also { player = it } != null
            })
            val screen = Robolectric.buildActivity(PlayerActivity::class.java, player).setup().get()
            // The player's private tempFile is read by reflection; its bytes must be the original
            // clip.
            assertArrayEquals(clip, (PlayerActivity::class.java.getDeclaredField("tempFile").apply { isAccessible = true }.get(screen) as File).readBytes())
        }
    }

    /** A clip over 10 MB is compressed, also when its container gives no bitrate. */
    @Test
    @Config(shadows = [VideoWithoutBitrate::class])
    fun aLargeClipWithoutABitrateGoesToTheCompressor() {
        val clip = File(RuntimeEnvironment.getApplication().cacheDir, "long.mp4")
        // 12L shl 20 is 12 x 1,048,576 = 12,582,912 bytes, over the 10 MB limit, set by length
        // without writing content.
        java.io.RandomAccessFile(clip, "rw").use { it.setLength(12L shl 20) }
        val compressing = mutableListOf<Runnable>()
        // The AsyncTask executor only collects tasks, so nothing is compressed; one collected
        // Runnable shows compressFile queued the work instead of keeping the file.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor { compressing.add(it) }
        VideoCompressor().compressFile(clip)
        assertEquals(1, compressing.size)
    }

    @Test
    fun trimmerTimelineFillsItsWidthWithFramesOfTheVideo() {
        val app = RuntimeEnvironment.getApplication()
        val timeline = TimeLineView(app, Robolectric.buildAttributeSet().build())
        timeline.setVideo(Uri.fromFile(File(app.cacheDir, "clip.mp4")))
        timeline.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        timeline.layout(0, 0, 480, timeline.measuredHeight)
        // the frames are taken on a worker and handed to the view on the main thread
        val field = TimeLineView::class.java.getDeclaredField("frames").apply { isAccessible = true }
        // At most 100 passes of idle plus a 50 ms sleep while the field is null, about 5 s; idling
        // runs the main-thread handoff.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (field.get(timeline) == null) Thread.sleep(50) }
        val frames = field.get(timeline) as LongSparseArray<*>
        val side = timeline.measuredHeight
        // Frames are as wide as the view is high, so the count is 480 / side rounded up: side 100
        // gives 4 + 1 = 5.
        assertEquals(480 / side + if (480 % side == 0) 0 else 1, frames.size())
        // The frame under key 0 is scaled to the timeline's measured height.
        assertEquals(side, (frames.get(0) as Bitmap).height)
    }
}
