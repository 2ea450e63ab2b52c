package com.rallavik.messenger.chat

import android.Manifest
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.app.job.JobScheduler
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.attachments.Bob
import com.rallavik.messenger.chat.media.AudioNotificationService
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.xmpp.JidRallavik
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Voice notes in the chat with bob: the mic button held records (Robolectric's MediaRecorder
 * writes nothing, so the test puts the "recorded" bytes into the file the app records to; its
 * MediaPlayer/MediaMetadataRetriever are told the clip lasts 3 s), slid left cancels, slid up locks.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceNotesTest : AliceAndBob() {
    private val app = RuntimeEnvironment.getApplication()
    private val clip = ByteArray(6000) { (it * 13).toByte() }

    @Before
    fun microphone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    private var recording: ChatActivity? = null

    /** Playback released; a recording screen a failed test leaves loses its endless blink animations. */
    @After
    fun quiet() {
        AudioController.release()
        recording?.let { chat -> listOf(ViewIds.timeText, ViewIds.imageViewLock, ViewIds.imageViewLockArrow).forEach { chat.findViewById<View>(it).clearAnimation() } }
    }

    private fun chatWithBob(): ChatActivity {
        val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
        return start(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("jid", chat)).also { idle(500); recording = it }
    }

    /** A touch on the mic button. (The looper is run only once the recording's endless blink animations stop.) */
    private fun mic(chat: ChatActivity, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        chat.findViewById<View>(ViewIds.imageViewAudio).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Holds the mic: recording starts into the app's audio file, which gets the clip's bytes. */
    private fun hold(chat: ChatActivity): File {
        mic(chat, MotionEvent.ACTION_DOWN, 500f, 500f)
        val file = ChatActivity::class.java.getDeclaredField("audioFile").apply { isAccessible = true }.get(chat) as File
        file.writeBytes(clip)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        return file
    }

    private fun shown(chat: ChatActivity, id: Int) = chat.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun heldReleasedPreviewedAndSentReachesBob() {
        val chat = chatWithBob()
        hold(chat)
        assertTrue(shown(chat, ViewIds.recordingLayout))
        mic(chat, MotionEvent.ACTION_UP, 500f, 500f)
        idle()
        assertTrue(shown(chat, ViewIds.layout_preview_audio))

        chat.findViewById<View>(ViewIds.imageViewPlayAudioPreview).performClick()
        assertTrue(AudioController.isPlaying())
        chat.findViewById<View>(ViewIds.imageViewPlayAudioPreview).performClick()
        assertFalse(AudioController.isPlaying())

        chat.findViewById<View>(ViewIds.sendMessageButtonAudio).performClick()
        assertFalse(shown(chat, ViewIds.layout_preview_audio))
        val sent = Bob.next(atBob, "audio")
        assertArrayEquals(clip, Bob.fetched(sent, com.rallavik.messenger.SignedIn.restLogin("bob").privateKey!!))

        // alice's own note is here: its row plays it, with no download button
        tapRow(chat, sent.stanzaId, R.id.button_play) { AudioController.isPlaying() }
        assertTrue(AudioController.isPlaying())
        val adapter = messages(chat).adapter as com.rallavik.messenger.chat.adapter.MessageListAdapter
        val row = messages(chat).findViewHolderForAdapterPosition((0 until adapter.itemCount).first { adapter.getChatMessage(it).id == sent.stanzaId })!!.itemView
        assertFalse(row.findViewById<View>(R.id.downloadButton).visibility == View.VISIBLE)
    }

    @Test
    fun slidLeftIsCancelledAndNothingIsKept() {
        val chat = chatWithBob()
        // each note slid left is cancelled, the one after a cancelled note too
        repeat(2) {
            val file = hold(chat)
            mic(chat, MotionEvent.ACTION_MOVE, 480f, 500f)
            mic(chat, MotionEvent.ACTION_MOVE, 300f, 500f)
            mic(chat, MotionEvent.ACTION_UP, 100f, 500f)
            idle(1500)
            assertFalse(file.exists())
            assertFalse(shown(chat, ViewIds.layout_preview_audio))
            assertTrue(shown(chat, ViewIds.form))
        }
    }

    @Test
    fun slidUpIsLockedAndTheStopButtonShowsThePreview() {
        val chat = chatWithBob()
        hold(chat)
        mic(chat, MotionEvent.ACTION_MOVE, 500f, 480f)
        mic(chat, MotionEvent.ACTION_MOVE, 500f, 300f)
        mic(chat, MotionEvent.ACTION_UP, 500f, 100f)
        // released while locked: still recording, with the stop button
        assertTrue(shown(chat, ViewIds.imageViewStop))
        assertFalse(shown(chat, ViewIds.layout_preview_audio))
        chat.findViewById<View>(ViewIds.imageViewStop).performClick()
        idle()
        assertTrue(shown(chat, ViewIds.layout_preview_audio))
    }

    @Test
    fun receivedVoiceNotePlaysAndItsNotificationPausesIt() {
        val note = Bob.mediaToAlice("audio", clip, "audio/x-m4a")
        bob.sendStanza(note)
        Bob.downloaded(note.stanzaId)
        val chat = openChatWithBob()
        idle(1000)
        tapRow(chat, note.stanzaId, R.id.button_play) { AudioController.isPlaying() }
        assertTrue(AudioController.isPlaying())
        assertEquals(AudioNotificationService::class.java.name,
                app.getSystemService(JobScheduler::class.java).getPendingJob(4)!!.service.className)

        // the job's notification, and its pause button
        val service = Robolectric.setupService(AudioNotificationService::class.java)
        service.onStartJob(null)
        // its layout as the notification shows it: the progress bar and the pause button
        val shownLayout = AudioNotificationService.notificationLayout.apply(app, android.widget.FrameLayout(app))
        assertEquals(100, shownLayout.findViewById<android.widget.ProgressBar>(R.id.audio_progress_notification).max)
        assertEquals("Pause", shownLayout.findViewById<android.widget.Button>(R.id.button_pause).text.toString())
        val pause = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent)
        assertEquals(AudioNotificationService.AudioIntentReceiver::class.java.name, pause.savedIntent.component!!.className)
        // tapped: the host delivers it to the app's receiver
        shadowOf(service).lastForegroundNotification.contentIntent.send()
        idle()
        assertFalse(AudioController.isPlaying())
        assertEquals(null, app.getSystemService(JobScheduler::class.java).getPendingJob(4))
    }
}
