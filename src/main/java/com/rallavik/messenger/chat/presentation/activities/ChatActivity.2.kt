package com.rallavik.messenger.chat.presentation.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.AudioRecorderView
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.utils2.textAsString
import app.media.permission.PermissionHelper
import app.logging.core.Logger
import java.io.File
import java.util.TimerTask

class ChatActivity :
    BaseActivity(),
    SensorEventListener,
    OutGoingMessageCallback,
    ChatView,
    MessageListAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.BottomSheetListener {

    private var chat: RallavikChat? = null
    private lateinit var presenter: ChatPresenter

    private lateinit var sensorManager: SensorManager
    private lateinit var proximitySensor: Sensor
    private var proximityValue: Float = 0f
    private var audioManager: AudioManager? = null
    private var subtitleView: TextView? = null
    private var replyImage: ImageView? = null

    // audio recording
    private var audioRecorderView: AudioRecorderView? = null

    private var videoFile: File? = null
    private var recordingThread: Thread? = null

    private var isRecording = false
    private var isLocked = false

    private var recordingTimerTask: TimerTask? = null
    private var recordingDuration = 0

    private var touchStartX = 0f
    private var touchStartY = 0f
    private var dragX = 0f
    private var dragY = 0f

    private var isCanceled = false

    /**
     * 58720256 bytes is 56 × 1024 × 1024.
     */
    private val maxAttachmentSize = 58720256L

    private var conversationId = 0L

    private var isSelectionEnabled = false

    private var avatarView: ImageView? = null

    private var isKeyboardVisible = false

    private var actionMode: ActionMode? = null

    /**
     * Created on first use, starting with an empty list and this activity as its item listener.
     */
    private val adapter by lazy { MessageListAdapter(mutableListOf(), this) }
    private var isSelectionMode = false

    private val callStartTime: Long = 10
    private var handler = Handler()

    init {
        ceilToPixels(80f)
    }

    private var optionsMenu: Menu? = null

    /**
     * NONE means no drag direction has been committed yet. CANCELING and LOCKING stick until the
     * position rules in the touch listener allow a switch.
     */
    enum class LockState {
        CANCELING,
        LOCKING,
        NONE,
    }
    /**
     * Reset only by code outside this listener; the move handling never sets it back to NONE.
     */
    private var lockState = LockState.NONE

    companion object {
        /**
         * Start the ChatActivity with the given chat data.
         *
         * @param activity Activity context to start the ChatActivity.
         * @param chat RallavikChat object containing chat details.
         */
        fun start(
            activity: Activity,
            chat: RallavikChat,
        ) {
            val intent = Intent(activity, ChatActivity::class.java)
            // The chat travels as an extra under the key "jid", so RallavikChat must be storable in
            // an Intent.
            intent.putExtra("jid", chat)
            // If this activity already sits in the task, everything above it is cleared and that
            // instance receives the intent instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

    enum class LockStatus { STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED }

    /**
     * The Images content URI as a string; onChange only looks at URIs that start with it, so
     * changes to other media collections are ignored.
     */
    private val chatId: String = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
    private val permissions = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED)
    /**
     * Newest first, so moveToFirst in the observer reads the most recently added image.
     */
    private val chatTag = MediaStore.Images.Media.DATE_ADDED + " DESC"
    private val mediaObserver =
        object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri) {
                if (uri.toString().startsWith(chatId)) {
                    contentResolver.query(uri, permissions, null, null, chatTag)?.use { c ->
                        if (c.moveToFirst()) {
                            val path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))
                            val dateAdded = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                            // DATE_ADDED is stored in seconds, so the current time is divided by
                            // 1000 to compare like with like. For example, 1700000000123 ms
                            // becomes 1700000000.
                            val currentTime = System.currentTimeMillis() / 1000

                            Logger.info("path: $path, dateAdded: $dateAdded, currentTime: $currentTime")

                            // The self-destruct restarts only when the newest image is judged a
                            // screenshot and its timestamp is close enough to now. Older images
                            // that happen to change do not trigger it.
                            if (isScreenshot(path) && isWithinTimeTolerance(currentTime, dateAdded)) {
                                presenter.restartSelfDestruct()
                            }
                        }
                    }
                }
                super.onChange(selfChange, uri)
            }
        }

    private val audioBufferSize = 2048
    private val LOCK_RATIO = 1.5
    private val bufferSize: Int = 44100

    private val actionModeCallback: ActionMode.Callback =
        object : ActionMode.Callback {
            override fun onActionItemClicked(
                mode: ActionMode,
                item: MenuItem,
            ): Boolean =
                when (item.itemId) {
                    R.id.action_forward -> {
                        presenter.cancelSelection()
                        true
                    }
                    R.id.action_info -> {
                        presenter.highlightFirstPending()
                        true
                    }
                    R.id.action_delete -> {
                        presenter.showCallButton()
                        true
                    }
                    else -> false
                }

            override fun onCreateActionMode(
                mode: ActionMode,
                menu: Menu,
            ): Boolean {
                // Kept so the mode can be reached after creation; onDestroyActionMode sets it back
                // to null.
                actionMode = mode
                menu
                    .add(
                        /* groupId = */
                        Menu.NONE,
                        R.id.action_forward,
                        Menu.NONE,
                        R.string.ChatForward,
                    ).setIcon(R.drawable.forward)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                menu
                    .add(
                        /* groupId = */
                        Menu.NONE,
                        R.id.action_info,
                        Menu.NONE,
                        R.string.ChatInfo,
                    ).setIcon(R.drawable.information_outline)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                menu
                    .add(
                        /* groupId = */
                        Menu.NONE,
                        R.id.action_delete,
                        Menu.NONE,
                        R.string.ChatDelete,
                    ).setIcon(R.drawable.delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                // Returning true is what lets the action mode start; false would abort it.
                return true
            }

            override fun onPrepareActionMode(
                mode: ActionMode,
                menu: Menu,
            ): Boolean = false

            override fun onDestroyActionMode(mode: ActionMode) {
                presenter.onActionModeDestroyed()
                actionMode = null
                adapter.clearSelection()
                isSelectionMode = false
                // The full refresh is posted to the RecyclerView so it runs after the current
                // frame, once the selection has been cleared.
                findViewById<RecyclerView>(ViewIds.recyclerChatMessages).apply {
                    post { adapter.notifyDataSetChanged() }
                }
            }
        }

    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { }

    private val attachClickListener: View.OnClickListener =
        View.OnClickListener {
            hideAttachments()
            startRecording()
            hideSearch()
        }

    private val emojiClickListener: View.OnClickListener =
        View.OnClickListener {
            val editText = findViewById<EditText>(ViewIds.messageEditText)
            // Text is trimmed, so a whitespace-only field sends nothing.
            val message = editText.textAsString.trim()

            if (message.isNotEmpty()) {
                presenter.sendText(message)
                // Clearing the field fires messageTextWatcher with empty text, which swaps the
                // send button back for the mic and camera.
                findViewById<EditText>(ViewIds.messageEditText).setText("")
                hideAttachments()
                hideSearch()
                startRecording()
            }
        }

    private val cameraClickListener: View.OnClickListener =
        View.OnClickListener {
            presenter.clearPendingMessages()
            // Checked in order: camera permission first, then the storage preference, and only
            // then the audio session setup.
            when {
                ContextCompat.checkSelfPermission(
                    this@ChatActivity,
                    Manifest.permission.CAMERA,
                ) != PackageManager.PERMISSION_GRANTED -> {
                    // Below API 23 no request is made, so a click without the permission has no
                    // visible effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.CAMERA,
                            ), /* requestCode = */
                            16,
                        )
                    }
                }
                !GeneralPreferences.instance.isStorageEnabled -> {
                    resetRecording()
                }
                else -> {
                    val context = this@ChatActivity
                    configureAudioSessionFor(context)
                }
            }
        }

    private val galleryClickListener: View.OnClickListener =
        View.OnClickListener {
            presenter.clearPendingMessages()
            // With no chat loaded, nothing is shown.
            chat?.let {
                val dialogFragment =
                    MultimediaBottomSheetDialogFragment(
                        it.remoteJid.toJidString(),
                    )
                dialogFragment.show(
                    supportFragmentManager,
                    dialogFragment.tag,
                )
            }
        }

    private val attachmentsClickListener: View.OnClickListener =
        View.OnClickListener {
            presenter.clearPendingMessages()
            chat?.let {
                val dialogFragment =
                    AttachmentsBottomSheetFragment(
                        it.remoteJid.toJidString(),
                    )
                dialogFragment.show(
                    supportFragmentManager,
                    dialogFragment.tag,
                )
            }
        }

    private val micTouchListener: View.OnTouchListener =
        View.OnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> scrollOffset = event.x
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                    val x = event.x
                    // Fires only when the finger lifts more than 70 px to the right of
                    // proximityValue. For example, with proximityValue 100, x 171 fires and x 170
                    // does not.
                    if (Math.abs(x - proximityValue) > 70 && x > proximityValue) {
                        presenter.checkContactNumber()
                    }
                }
                else -> {}
            }
            // Returns false so the view still handles the event itself, including the click.
            false
        }

    private val onToggleClick: View.OnClickListener =
        View.OnClickListener {
            resumePresenter()
        }

    private val messageTextWatcher: TextWatcher =
        object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Trimmed, so spaces or newlines alone count as empty and keep the mic and camera
                // showing.
                if (s.trim().isNotEmpty()) {
                    findViewById<ImageView>(ViewIds.imageAudio).apply {
                        makeGone()
                    }
                    findViewById<ImageButton>(ViewIds.sendMessageButton).apply {
                        makeVisible()
                    }
                    findViewById<ImageView>(ViewIds.imageAudio)?.apply {
                        setImageResource(R.drawable.microphone)
                    }
                    findViewById<ImageButton>(ViewIds.cameraButton)?.let {
                        it.makeGone()
                    }
                    findViewById<ImageButton>(ViewIds.sendMessageButton)?.let {
                        it.makeVisible()
                    }
                    presenter.scheduleRestorePresence()
                    // Called on every change of non-empty text, not only on send.
                    presenter.onAccessCodeEntered(s.toString())
                } else {
                    findViewById<ImageButton>(ViewIds.sendMessageButton)?.let {
                        it.makeGone()
                    }
                    findViewById<ImageView>(ViewIds.imageAudio).apply {
                        makeVisible()
                    }
                    findViewById<ImageButton>(ViewIds.sendMessageButton).apply {
                        makeGone()
                    }
                    findViewById<ImageButton>(ViewIds.cameraButton)?.let {
                        it.makeVisible()
                    }
                    presenter.restorePresence()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }
        }

    private val audioTouchListener: View.OnTouchListener =
        View.OnTouchListener { v, event ->
            presenter.clearPendingMessages()
            // While this flag is false, every touch event starts a new RECORD_AUDIO permission
            // request.
            if (!isRecordingCancelled) {
                val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
                recorder = PermissionHelper(this@ChatActivity, permissions)
                recorder?.requestPermissions(
                    object : PermissionHelper.PermissionCallback {
                        override fun onGranted() {
                            isRecordingLocked = true
                        }

                        override fun onDenied(grantedPermission: Array<String>) {
                            Logger.debug("grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
                        }

                        override fun onFinished() {
                            isRecordingLocked = false
                            val builder = AlertDialog.Builder(this@ChatActivity)
                            builder.setMessage(getString(R.string.message_permission_microphone))
                            builder.setCancelable(false)
                            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                            builder.show()
                        }

                        // When the system blocks the request, the app settings are opened and this
                        // screen is closed.
                        override fun onDeniedBySystem() {
                            isRecordingLocked = false
                            recorder?.openAppSettings()
                            finish()
                        }
                    },
                )
            }
            if (isRecordingCancelled) {
                var detectedState = LockState.NONE

                // Touches are swallowed while a preview plays, so no gesture can start.
                if (isPreviewPlaying) {
                    return@OnTouchListener true
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Both thresholds come from the card's x position. For example, x 280
                        // gives cancelThreshold 100 and touchOffsetY 112.
                        cancelThreshold = (this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).x / 2.8).toFloat()
                        touchOffsetY = (this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).x / 2.5).toFloat()

                        // Start coordinates are captured only while still 0, so they persist
                        // across later DOWN events.
                        if (dragStartX == 0f) {
                            currentX = event.rawX
                        }
                        if (dragStartY == 0f) {
                            slideOffsetX = event.rawY
                        }
                        startRecordingUi()
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Only a real lift releases recording; ACTION_CANCEL falls through with no
                        // state change.
                        if (event.action == MotionEvent.ACTION_UP) {
                            updateRecordingState(LockStatus.STATUS_RELEASED)
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Move events are ignored while isRecording is set.
                        if (isRecording) return@OnTouchListener true
                        val diffX = Math.abs(dragStartX - event.rawX)
                        val diffY = Math.abs(dragStartY - event.rawY)

                        if (diffX > dragY && diffX > dragY && touchStartX < dragStartX && touchStartY < dragStartY) {
                            // The dominant axis decides the gesture: a larger horizontal drag
                            // means CANCELING, a larger vertical drag means LOCKING.
                            detectedState =
                                when {
                                    diffX > diffY && touchStartX < dragStartX -> LockState.CANCELING
                                    diffY > diffX && touchStartY < dragStartY -> LockState.LOCKING
                                    else -> detectedState
                                }
                        } else if (diffX > diffY && diffX > dragY && touchStartX < dragStartX) {
                            detectedState = LockState.CANCELING
                        } else if (diffY > diffX && diffY > dragY && touchStartY < dragStartY) {
                            detectedState = LockState.LOCKING
                        }

                        if (detectedState == LockState.CANCELING) {
                            // Once a state is set, switching to CANCELING needs rawY plus half the
                            // card width to be below dragStartY. Otherwise the earlier state
                            // stays.
                            if (lockState != LockState.NONE) {
                                if (event.rawY + this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).width / 2 > dragStartY) {
                                    lockState = LockState.CANCELING
                                }
                            } else {
                                lockState = LockState.CANCELING
                            }
                            if (lockState == LockState.CANCELING) {
                                // Passes rawX − dragStartX, which is negative when the finger
                                // moves left of the start.
                                applyAudioLevel(-(dragStartX - event.rawX))
                            }
                        } else if (detectedState == LockState.LOCKING) {
                            if (lockState != LockState.NONE) {
                                // The mirror rule for LOCKING uses the horizontal position against
                                // dragStartX.
                                if (event.rawX + this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).width / 2 > dragStartX) {
                                    lockState = LockState.LOCKING
                                }
                            } else {
                                lockState = LockState.LOCKING
                            }
                            if (lockState == LockState.LOCKING) {
                                applyTouchOffset(-(dragStartY - event.rawY))
                            }
                        }
                        initialX = event.rawX
                        initialY = event.rawY
                    }
                }
            }
            // The event is still forwarded to the view, but the listener always reports it as
            // consumed.
            v.onTouchEvent(event)
            true
        }

    private val cancelClickListener: View.OnClickListener =
        View.OnClickListener {
            isSelectionEnabled = false
            // Clears selection first, then reports the lock gesture as finished.
            updateRecordingState(LockStatus.STATUS_LOCK_DONE)
        }

    // Shows the microphone hint briefly and hides it again after three seconds
    private val infoMicrophoneClickListener: View.OnClickListener =
        View.OnClickListener {
            // Does nothing while recording is locked or canceled.
            if (!isLocked && !isCanceled) {
                // The hide is queued before the hint is shown, and each tap queues another one. An
                // earlier hide can therefore cut short a later display.
                handler.postDelayed({
                    findViewById<TextView>(ViewIds.info_microphone).visibility = View.GONE
                }, 3000L)
                runOnUiThread {
                    val animation: Animation = AnimationUtils.loadAnimation(this@ChatActivity, R.anim.slide_up)
                    findViewById<TextView>(ViewIds.info_microphone).makeVisible()
                    findViewById<TextView>(ViewIds.info_microphone).startAnimation(animation)
                }
            }
        }
}
