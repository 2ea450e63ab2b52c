package com.rallavik.messenger.chat.presentation.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.PowerManager
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.logging.core.Logger
import app.media.permission.PermissionHelper
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.events.DestroyMessageEvent
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.events.TypingEvent
import com.rallavik.messenger.chat.events.UpdateMessageEvent
import com.rallavik.messenger.chat.events.UpdateMessageSelfDestruction
import com.rallavik.messenger.chat.events.UpdateTransferEvent
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chat.ui.FrameLayoutFixed
import com.rallavik.messenger.eventbus.OnDownloadMediaResult
import com.rallavik.messenger.eventbus.OnMediaProgress
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import java.io.File
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity(), SensorEventListener, OutGoingMessageCallback, ChatView,
        MessageListAdapter.MessageItemListener, MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
        AttachmentsBottomSheetFragment.BottomSheetListener {
    companion object {
        /**
         * Shared by every instance of the activity; while true, proximity readings never change
         * the audio route.
         */
        private var proximityDisabled: Boolean = false
        const val REQ_RECORD_AUDIO = 100
        const val REQ_ACCESS_CAMERA = 16
        const val REQ_CAPTURE_VIDEO = 17
        private const val EXTRA_JID = "jid"

        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val starter = Intent(activity, ChatActivity::class.java)
            starter.putExtra(EXTRA_JID, rallavikChat)
            // Any activities stacked above an existing ChatActivity in the task are cleared.
            starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(starter)
        }
    }

    private var isActive: Boolean = false
    private var lastSensorValue: Float = 0.0f
    private var playbackHeadSet: Boolean = false
    private var audioFile: File? = null
    private var videoFile: File? = null
    private var photoFile: File? = null
    private var mediaRecorder: PermissionHelper? = null
    private var chat: RallavikChat? = null
    private lateinit var mPresenter: ChatPresenter
    private var recordingThread: Thread? = null
    private var isRecording2 = false
    private var recordStartTime: Long = 0
    private var proximitySensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    private var audioManager: AudioManager? = null
    private var optionsMenu: Menu? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val viewCache = HashMap<Int, View?>()
    private var isProximityNear = false
    private var handler = Handler()
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    enum class LockState {
        CANCELING, LOCKING, NONE
    }

    enum class LockStatus {
        STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDestroyed(messageEvent: DestroyMessageEvent) {
        mPresenter.onMessageDeleted(messageEvent.id)
        // After a destroyed message is removed, the whole list is reloaded from the start.
        mPresenter.loadInitialMessages(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagesDeletedSecret(messageEvent: UpdateMessageSelfDestruction) {
        mPresenter.loadInitialMessages(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagesDeleted(messageEvent: DeleteMessages) {
        for (s in messageEvent.messages) {
            mPresenter.onMessageDeleted(s)
        }
        // Reloads the same way the active menu option did, so a deletion keeps the current view
        // mode.
        if (isProximityNear) {
            mPresenter.loadNewerMessages()
        } else {
            mPresenter.loadInitialMessages(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQ_RECORD_AUDIO -> mediaRecorder?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            REQ_ACCESS_CAMERA -> {
                // An empty results array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                }
                return
            }
            REQ_CAPTURE_VIDEO -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.openVideoCapture()
                }
                Toast.makeText(this, R.string.ChatRecordAudioAvailable, Toast.LENGTH_LONG).show()
            }
            18 -> Toast.makeText(this, R.string.ChatRecordAudioAvailable, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each file path is written only when that file is set. The chat is stored under the same key
     * as the launch extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (videoFile != null)
            outState.putString("current_video_file_path", videoFile!!.absolutePath)
        if (photoFile != null)
            outState.putString("current_photo_file_path", photoFile!!.absolutePath)
        outState.putParcelable(EXTRA_JID, chat)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent must carry a RallavikChat under EXTRA_JID. A missing extras bundle or value
        // throws here.
        chat = intent.extras!!.getParcelable<Parcelable>(EXTRA_JID) as RallavikChat
        Logger.log("ChatActivity: onNewIntent: $chat")
        if (chat != null) {
            mPresenter.onChatUpdated(chat!!)
        }
    }

    /**
     * Tear-down order: the presenter is detached and pending handler work is cancelled before
     * event delivery stops, so no queued work reaches a detached presenter.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPresenter.detachView()
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        ChatUtils.hideKeyboard(findViewById<EditText>(ViewIds.messageEditText))
        // The shared player is released only if it is still playing.
        if (AudioController.isPlaying()) {
            AudioController.release()
        }
        // The recorded audio file is removed when the screen is destroyed.
        audioFile?.delete()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadImageResult(onDownloadMediaResult: OnDownloadMediaResult) {
        mPresenter.onMediaDownloaded(onDownloadMediaResult)
    }

    /**
     * Volume keys always adjust STREAM_MUSIC and are consumed, even while playback is in
     * communication mode on the earpiece.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.video_call -> {
                if (ChatUtils.canMakeCalls()) {
                    mPresenter.showCallAvailability(true)
                } else {
                    mPresenter.refreshChatHeader()
                }
                return super.onOptionsItemSelected(item)
            }
            R.id.voice_call -> {
                if (ChatUtils.canMakeCalls()) {
                    mPresenter.showCallAvailability(false)
                } else {
                    mPresenter.refreshChatHeader()
                }
                return super.onOptionsItemSelected(item)
            }
            R.id.unmute_item -> {
                mPresenter.clearMessages()
                invalidateOptionsMenu()
                return true
            }
            R.id.mute_item -> {
                mPresenter.markChatOpened()
                invalidateOptionsMenu()
                return true
            }
            R.id.option1 -> {
                mPresenter.loadNewerMessages()
                optionsMenu?.findItem(R.id.option1)?.isVisible = false
                optionsMenu?.findItem(R.id.option2)?.isVisible = true
                // This flag records which of option1 or option2 is active, and onMessagesDeleted
                // reloads with the matching call.
                isProximityNear = true
                return super.onOptionsItemSelected(item)

            }
            R.id.option2 -> {
                mPresenter.loadInitialMessages(true)
                optionsMenu?.findItem(R.id.option2)?.isVisible = false
                optionsMenu?.findItem(R.id.option1)?.isVisible = true
                isProximityNear = false
                return super.onOptionsItemSelected(item)
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onDetach()
        ApplicationSingleton.setCurrentChat(null)
        handler.removeCallbacksAndMessages(null)
        unregisterMediaObserver()
        // Resets the routing chosen in onSensorChanged so communication mode does not outlive the
        // screen.
        audioManager?.mode = AudioManager.MODE_NORMAL
        if (isRecording2) {
            mPresenter.hideOverlay()
        }
    }

    /**
     * Always returns true so the menu is shown. The presenter refreshes the notification icons
     * first.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        mPresenter.refreshNotificationIcon()
        return true
    }

    override fun onRestart() {
        super.onRestart()
        mPresenter.onViewReady()
        Logger.log("is restarting")
    }

    override fun onResume() {
        super.onResume()
        // While the app lock is active, the presenter is not started and the media observer is not
        // registered.
        if (!GeneralPreferences.isAppLocked()) {
            mPresenter.start()
            mPresenter.onAttach()
            registerMediaObserver()
        }
        Logger.log(audioManager?.mode.toString())
    }

    // Switches playback between earpiece and speaker as the proximity sensor changes.
    override fun onSensorChanged(event: SensorEvent) {
        val pSensor = proximitySensor
        // Readings are dropped entirely unless a clip is playing and a proximity sensor was
        // obtained, so lastSensorValue is not updated while idle.
        if (!AudioController.isPlaying() || pSensor == null) {
            return
        }
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            if (!proximityDisabled) {
                // Start-up value 0.0f means a first reading of exactly 0 matches it and is
                // skipped. After that, only a changed reading switches the audio route.
                if (event.values[0] != lastSensorValue) {
                    lastSensorValue = event.values[0]
                    // Anything below the sensor's maximum range counts as near, because many
                    // proximity sensors report only 0 or their maximum.
                    if (event.values[0] < pSensor.maximumRange) {
                        // Near: the clip is routed to the earpiece in communication mode and
                        // rewound so the listener does not miss the part played while moving the
                        // phone.
                        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager?.isSpeakerphoneOn = false
                        AudioController.seekBack()
                        if (wakeLock != null) {
                            // The timed acquire releases the wake lock by itself after
                            // AudioController.getDuration() milliseconds.
                            wakeLock!!.acquire(AudioController.getDuration())
                        }
                    } else {
                        // Far: audio focus is requested again and playback returns to the
                        // loudspeaker, also rewound.
                        audioManager?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        audioManager?.isSpeakerphoneOn = true
                        AudioController.seekBack()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
    }

    override fun onStop() {
        super.onStop()
        // The presenter stops observing the lifecycle once the screen is no longer visible.
        lifecycle.removeObserver(mPresenter)
    }

    override fun onLocationClick() {
        mediaRecorder = PermissionHelper(this, arrayOf("android.permission.ACCESS_FINE_LOCATION"))
        mediaRecorder?.requestPermissions(object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                // The picker is started with request code 4.
                PlacePickerActivity.start(this@ChatActivity, 4)
            }

            override fun onDenied(grantedPermission: Array<String>) {
                Logger.write("grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
            }

            // When the system refuses to ask again, app settings are opened and this chat screen
            // is closed.
            override fun onDeniedBySystem() {
                mediaRecorder?.openAppSettings()
                finish()
            }

            override fun onFinished() {
                val builder = AlertDialog.Builder(this@ChatActivity)
                builder.setMessage(getString(R.string.message_permission_location))
                builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                builder.show()
            }

        })
    }

    override fun onGalleryMediaClick() {
        mPresenter.showDeleteDialog()
    }

    override fun showLoadingMore() {
        // Runs on the UI thread so the view callback can be made from any thread.
        runOnUiThread {
            applyViewState(this, findViewById<LinearLayout>(ViewIds.container_form), true)
            makeVisible(findViewById<FrameLayout>(ViewIds.buttonAudioRecording))
            val disabledPanel: FrameLayoutFixed? = findViewById(ViewIds.disabled_panel)
            if (disabledPanel != null) {
                makeGone(disabledPanel)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateDialog(typingEvent: TypingEvent) {
        chat?.let {
            // Only typing events for the open chat change the header. Before a chat is set, all of
            // them are ignored.
            if (typingEvent.rallavikChat.remoteJid.bareJidString == it.remoteJid.bareJidString) {
                // Chat type 2 shows the event's own text. Other chats map state 1 to typing, state
                // 2 to recording, and clear the line for anything else.
                if (typingEvent.rallavikChat.chatType == 2) {
                    val textView = findViewById<TextView>(ViewIds.typing_textView)
                    textView.text = typingEvent.rallavikChat.typingMessageText
                } else {
                    when (typingEvent.rallavikChat.state) {
                        1 -> findViewById<TextView>(ViewIds.typing_textView).setText(R.string.ChatTyping)
                        2 -> findViewById<TextView>(ViewIds.typing_textView).setText(R.string.ChatRecording)
                        else -> {
                            val textView = findViewById<TextView>(ViewIds.typing_textView)
                            textView.text = ""
                        }
                    }

                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMessage(event: UpdateMessageEvent) {

        // Deferred with post so the adapter is not changed during a layout pass that is already
        // running.
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            getAttachmentAdapter(this).updateMessageInfo(event.chatMessage)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateProgress(event: OnMediaProgress) {
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            getAttachmentAdapter(this).updateMediaProgress(event)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTransfer(event: UpdateTransferEvent) {
        // The message is marked read before its row is refreshed.
        mPresenter.markMessageRead(event.chatMessage)
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            getAttachmentAdapter(this).updateMessageDelayed(event.chatMessage)
        }
    }

    override fun hideTyping() {
        runOnUiThread {
            findViewById<TextView>(ViewIds.unreadBadgeTextView).animate().setDuration(150).scaleX(1.0f).scaleY(1.0f)
        }
    }

}
