package com.rallavik.messenger.chat.presentation.activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.extensions.makeGone
import com.rallavik.messenger.extensions.makeInvisible
import com.rallavik.messenger.extensions.makeVisible
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ChatInputBar
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import be.tarsos.dsp.AudioDispatcher

class ChatActivity : BaseActivity(), ChatView, MessageListAdapter.MessageItemListener, OutGoingMessageCallback, SensorEventListener, MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener, AttachmentsBottomSheetFragment.BottomSheetListener {

    private var bubbleView: View? = null
    private lateinit var imageReply: ImageView

    private var isRecording: Boolean = false
    private var isLocked: Boolean = false
    private var recordingSeconds: Int = 0
    private lateinit var recordingTimerTask: TimerTask

    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    private var cancelThreshold: Float = 0f
    private var dragStartY: Float = 0f
    private var dragY: Float = 0f
    private var lockThreshold: Float = 0f
    private var cancelThreshold2: Float = 0f
    private var lastDragY: Float = 0f
    private var isCanceled: Boolean = false
    private var isAudioPaused: Boolean = false

    private var animator: ObjectAnimator? = null
    private var videoFile: File? = null

    private var chat : RallavikChat? = null
    private lateinit var mPresenter: ChatPresenter
    private val mediaObserver: MediaObserver = MediaObserver()

    private var recordingThread: Thread? = null

    private val actionModeCallback: ChatRecordCallback = ChatRecordCallback()
    private var actionMode: ActionMode? = null

    private var actionModeCallback2: AudioDispatcher? = null
    private var audioRecorderView: ChatInputBar? = null

    private var isRecording2: Boolean = false
    private var recordStartTime: Long = 0L


    private var proximitySensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    private var audioManager: AudioManager? = null

    private var proximityValue: Float = 0f
    private var optionsMenu: Menu? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var isProximityNear: Boolean = false

    private var inputLayout: ConstraintLayout? = null
    private val conversationId: Long = 0L
    private lateinit var handler: Handler

    private var lockState: LockState? = null

    private val chatId: String = ""
    private val chatTag: String = ""

    /**
     * Returning false leaves the touch unconsumed, so the toolbar keeps handling it as usual.
     */
    private val toolbarTouchListener = View.OnTouchListener { _, _ ->
        false
    }

    /**
     * isCanceled is set only after the state update, so updateRecordingState still sees the
     * earlier value.
     */
    private fun markRecordingLocked() {
        isLocked = true
        updateRecordingState(LockStatus.STATUS_LOCKED)
        isCanceled = true
    }

    private fun stopAudioController() {
        AudioController.pausePlayback()
    }

    /**
     * This hides the text form, the mic card and the form container, and shows only the audio
     * preview row.
     */
    private fun showAudioPreview() {
        val form = findViewById<LinearLayout>(ViewIds.form)
        form.makeGone()
        val imageViewAudio = findViewById<CardView>(ViewIds.imageViewAudio)
        imageViewAudio.makeGone()

        val containerForm = findViewById<LinearLayout>(ViewIds.container_form)
        containerForm.makeGone()

        val layoutPreviewAudio = findViewById<LinearLayout>(ViewIds.layout_preview_audio)
        layoutPreviewAudio.makeVisible()
    }

    private fun registerEventBus() {
        // EventBus throws if the same subscriber is registered twice, so a repeated call does
        // nothing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        findViewById<Toolbar>(ViewIds.toolbar).setOnTouchListener(toolbarTouchListener)
    }

    private fun startAudioPreview() {
        // The animator starts here before the listener is set, and onPlaybackStarted starts or
        // resumes it again.
        this.animator?.start()
        AudioController.setListener(object : AudioController.PlaybackListener {
            override fun onPlaybackStarted() {
                // Playback callbacks may arrive off the main thread, so view changes are posted to
                // the main looper.
                Handler(Looper.getMainLooper()).post {
                    val imageViewPlayAudioPreview = findViewById<ImageView?>(ViewIds.imageViewPlayAudioPreview)
                    imageViewPlayAudioPreview?.setImageResource(R.drawable.pause_audio)

                    // On the first start the animator runs from the beginning. After a pause it
                    // resumes, so the progress animation carries on from where it stopped.
                    if (!this@ChatActivity.isAudioPaused) {
                        this@ChatActivity.animator?.start()
                    } else {
                        this@ChatActivity.animator?.resume()
                    }
                }
            }

            override fun onPlaybackPaused() {
                Handler(Looper.getMainLooper()).post {
                    val imageViewPlayAudioPreview = findViewById<ImageView?>(ViewIds.imageViewPlayAudioPreview)
                    imageViewPlayAudioPreview?.setImageResource(R.drawable.play_audio)

                }
                setAudioPaused(this@ChatActivity, true)

                // Passing null removes every pending callback and message on this handler, not
                // only the ones posted for the timer.
                this@ChatActivity.handler.removeCallbacksAndMessages(null)

                this@ChatActivity.animator?.pause()
            }

            override fun onPlaybackCompleted() {
                Handler(Looper.getMainLooper()).post {
                    val imageViewPlayAudioPreview = findViewById<ImageView?>(ViewIds.imageViewPlayAudioPreview)
                    imageViewPlayAudioPreview?.setImageResource(R.drawable.play_audio)
                }
                setAudioPaused(this@ChatActivity, false)
            }

            override fun onProgressChanged(progress: Float, progressInSeconds: Int) {
                // Each progress tick posts a new PlaybackTimerRunnable. The progress values are
                // not passed to it.
                Handler(Looper.getMainLooper()).post(PlaybackTimerRunnable())
            }
        })



        AudioController.startPlayback()
    }



    private fun startRecordingUi() {


        val animation1: Animation = AnimationUtils.loadAnimation(this, R.anim.blink)
        val animation2 = AnimationUtils.loadAnimation(this, R.anim.jump)
        val animation3 = AnimationUtils.loadAnimation(this, R.anim.jump_fast)
        val simpleDateFormat = SimpleDateFormat("m:ss", Locale.getDefault())
        isLocked = false

        // scaleXBy adds to the current scale, so a view at 1.0 grows to 2.0 over 200 ms. The
        // overshoot interpolator goes past that size and then settles.
        findViewById<CardView>(ViewIds.imageViewAudio)?.animate()
            ?.scaleXBy(1.0f)
            ?.scaleYBy(1.0f)
            ?.setDuration(200)
            ?.setInterpolator(OvershootInterpolator())
            ?.start()
        findViewById<TextView>(ViewIds.timeText)?.makeVisible()

        findViewById<CardView>(ViewIds.layoutLock)?.makeVisible()

        findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.makeVisible()

        findViewById<ImageView>(ViewIds.imageViewMic)?.makeVisible()

        findViewById<TextView>(ViewIds.timeText)?.startAnimation(animation1)

        // Any running animation is cleared first, so the jump animations restart from their first
        // frame.
        findViewById<ImageView>(ViewIds.imageViewLockArrow)?.clearAnimation()
        findViewById<ImageView>(ViewIds.imageViewLock)?.clearAnimation()

        findViewById<ImageView>(ViewIds.imageViewLockArrow)?.startAnimation(animation3)
        findViewById<ImageView>(ViewIds.imageViewLock)?.startAnimation(animation2)

        val timer = Timer()
        // UTC keeps the "m:ss" format from adding the local offset, so elapsed milliseconds read
        // as a duration. For example, 65000 ms shows as "1:05".
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        this.recordingTimerTask = RecordingTimerTask(this, simpleDateFormat)
        this.recordingSeconds = 0
        this.mPresenter.onSelfDestructConfigChanged()
        // Runs first with no delay, then every 1000 ms. The counter is reset just above so a new
        // recording starts from zero. Each call makes its own Timer, which is not kept in a field.
        timer.schedule(this.recordingTimerTask, 0, 1000L)

        findViewById<LinearLayout>(ViewIds.form).makeInvisible()
        findViewById<LinearLayout>(ViewIds.container_form).makeInvisible()
        findViewById<LinearLayout>(ViewIds.recordingLayout)?.makeVisible()
        findViewById<CardView>(ViewIds.layout_container_audio).makeVisible()
        findViewById<TextView>(ViewIds.cancelAudioRecording).setOnClickListener {
            setRecordingActive(this@ChatActivity, false)
            checkPasscodeLock()
        }

    }

    private fun registerMediaObserver() {
        // Passing true also reports changes to URIs below the external images URI. This must be
        // paired with unregisterMediaObserver, or the activity stays referenced by the resolver.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, this.mediaObserver)
    }

    private fun unregisterMediaObserver() {
        contentResolver.unregisterContentObserver(this.mediaObserver)
    }

    private fun resumePresenter() {
        mPresenter.showChatProfile()
    }



    private fun refreshSession() {
        // At scale 0 the button and badge are invisible but still laid out, so they can be
        // animated in later.
        findViewById<FloatingActionButton>(ViewIds.down_fab).run {
            scaleX = 0f
            scaleY= 0f
        }
        findViewById<TextView>(ViewIds.unreadBadgeTextView).run {
            scaleX = 0f
            scaleY = 0f
        }

        // transitionName only exists from API 21, so shared-element names are set only there. The
        // resulting names are "text_titletransition", "profileAvatarViewtransition" and
        // "toolbartransition".
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<TextView>(ViewIds.text_title).run {
                transitionName = "text_title" + "transition"
            }
            findViewById<CircleImageView>(ViewIds.profileAvatarView).run {
                transitionName = "profileAvatarView" + "transition"
            }
            findViewById<Toolbar>(ViewIds.toolbar).run {
                transitionName = "toolbar" + "transition"
            }
        }
    }



    /**
     * This sets isLocked and reports STATUS_CANCELED. It is also used by the cancel button after
     * recording is turned off.
     */
    private fun checkPasscodeLock() {
        isLocked = true
        updateRecordingState(LockStatus.STATUS_CANCELED)
    }

    companion object {
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            // The chat is passed under the extra key "jid".
            intent.putExtra("jid", rallavikChat)
            // If a ChatActivity is already in the task, the activities above it are cleared
            // instead of stacking a second chat screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

    enum class LockState {
        CANCELING,
        LOCKING,
        NONE

    }
    enum class LockStatus {
        STATUS_CANCELED,
        STATUS_LOCKED,
        STATUS_LOCK_DONE,
        STATUS_RELEASED
    }

}
