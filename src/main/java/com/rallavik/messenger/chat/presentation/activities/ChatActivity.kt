package com.rallavik.messenger.chat.presentation.activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.os.PowerManager
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.adapters.MessagesAdapter
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.mvp.ui.items.MessageItem
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ChatInputBar
import androidx.appcompat.view.ActionMode
import java.io.File
import java.util.TimerTask
import app.media.permission.PermissionHelper
import be.tarsos.dsp.AudioDispatcher

class ChatActivity : BaseActivity(), SensorEventListener,
    OutGoingMessageCallback, ChatView, MessageItem.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.AttachmentsBottomSheetListener {

    private val chatId: String
    private val conversationId: Long
    private var chat: RallavikChat? = null

    private val chatTag: String

    private var presenter: ChatPresenter? = null

    private var optionsMenu: Menu? = null
    /**
     * Built on first access, not at construction. It reads chat!!.displayName!!, so chat must
     * already be set with a non-null displayName before anything touches the adapter, or that
     * access throws a NullPointerException.
     */
    private val adapter by lazy {
        MessagesAdapter(
            this,
            ArrayList(),
            chat!!.displayName!!,
            this
        )
    }

    private val permissions: Array<String>

    private val audioTouchListener: View.OnTouchListener
    private val audioClickListener: View.OnClickListener
    private val cancelClickListener: View.OnClickListener
    private val micTouchListener: View.OnTouchListener
    private val attachClickListener: View.OnClickListener
    private val emojiClickListener: View.OnClickListener
    private val galleryClickListener: View.OnClickListener
    private val cameraClickListener: View.OnClickListener
    private val attachmentsClickListener: View.OnClickListener
    private val onToggleClick: View.OnClickListener
    private val messageTextWatcher: ChatTextWatcher
    private val mediaObserver: ChatTouchListener

    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * posted work runs on that thread.
     */
    private var handler = Handler()
    private var isKeyboardVisible: Boolean = false
    private var isLocked: Boolean = false
    private var recordingPending: Boolean = false
    private var isRecording: Boolean = false
    private var isPaused: Boolean = false
    private var isCanceled: Boolean = false
    private var lockAnimation: ObjectAnimator? = null
    private var touchStartX: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()
    private var nicknameView: TextView? = null
    private var subtitleView: TextView? = null
    private var replyImage: ImageView? = null
    private var density: Float = 0.toFloat()
    private var cancelThreshold: Float = 0.toFloat()
    private var lockThreshold: Float = 0.toFloat()
    private var dragStartY: Float = 0.toFloat()
    private var dragY: Float = 0.toFloat()
    private var touchOffsetX: Float = 0.toFloat()
    private val lockRatio: Double
    private val bufferSize: Int
    private val audioBufferSize: Int
    private var wakeLock: PowerManager.WakeLock? = null
    private var proximitySensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    private var lastSensorValue: Float = 0.toFloat()
    private var audioManager: AudioManager? = null
    private var bubbleView: View? = null
    private var lockState: LockState? = null
    private var isProximityNear: Boolean = false
    private var inputLayout: ConstraintLayout? = null
    private var recordingTimerTask: TimerTask? = null
    private var recordingSeconds: Int = 0
    private var proximityDisabled: Boolean = false
    private var recordingThread: Thread? = null
    private var cancelThreshold2: Float = 0.toFloat()
    private var avatarView: ImageView? = null
    private var actionMode: ActionMode? = null
    private val actionModeCallback: ChatRecordCallback
    private var audioRecorder: AudioDispatcher? = null
    private var audioRecorderView: ChatInputBar? = null
    private var audioFile: File? = null
    private var videoFile: File? = null
    private var photoFile: File? = null
    private var permissionHelper: PermissionHelper? = null
    private var recordStartTime: Long = 0
    private val callStartTime: Long

    /**
     * Each recording gesture is in exactly one of these states at a time.
     */
    enum class LockState {
        CANCELING, LOCKING, NONE
    }

    companion object {
        /**
         * Held in the companion object, so one flag is shared by every ChatActivity instance in
         * the process and is lost when the process ends.
         */
        private var isOpen: Boolean = false

        /**
         * The chat is passed under the extra key "jid". Whatever reads the intent must use that
         * same key. putExtra only accepts the object because RallavikChat is Parcelable or
         * Serializable.
         */
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            intent.putExtra("jid", rallavikChat)
            // With CLEAR_TOP, if a ChatActivity is already in the task, the activities above it
            // are closed rather than another chat screen being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }
}
