package com.rallavik.messenger.chat.presentation.activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.events.UpdateRallavikEvent
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.media.FullScreenViewActivity
import com.rallavik.messenger.chat.media.SecretViewActivity
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.DeterrenceActivity
import com.rallavik.messenger.ui.components.ChatInputBar
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.orhanobut.logger.Logger
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.SilenceDetector
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.writer.WriterProcessor

class ChatActivity : BaseActivity(), SensorEventListener, OutGoingMessageCallback, ChatView,
    MessageListAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.BottomSheetListener {
    companion object {
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val i = Intent(activity, ChatActivity::class.java)
            // The whole chat object travels under the key "jid", not just an id string.
            i.putExtra("jid", rallavikChat)
            // Any activities above an existing ChatActivity in this task are removed.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(i)
        }
    }

    // Starts recording the microphone into audioFile on a background dispatcher thread
    override fun dismissDialog(){
        // Keeps the screen from sleeping while recording is in progress.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioFile = ChatUtils.helpers.createAudioFile()
        recorder = AudioDispatcherFactory.fromDefaultMicrophone(audioBufferSize, bufferSize, 0)
        // Mode "rw" creates the file if it is missing. If audioFile is null, the path is null and
        // this constructor throws.
        val ran = RandomAccessFile(audioFile?.absolutePath, "rw")
        val recorderHandler = WriterProcessor(recorder?.format, ran)
        val silenceDetector = SilenceDetector(lockRatio, false)
        recorder?.addAudioProcessor(silenceDetector)
        recorder?.addAudioProcessor(recorderHandler)
        // The recorder runs on its own thread, so capture does not block the UI thread.
        recordingThread = Thread(recorder, "Audio Dispatcher")
        recordingThread?.start()
        isRecording = true
        presenter.stopSelfDestructTimer()
        recordStartTime = SystemClock.uptimeMillis()
        val duration = SystemClock.uptimeMillis() - recordStartTime + 0L
        val seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
                    runOnUiThread {
                        if (seconds >= GeneralPreferences.instance.getAudioPreference() + 1) {
                            presenter.onSelfDestructToggled(true)
                        }
                    }
    }

    private fun hideAudioPreview(enabled: Boolean) {
        findViewById<LinearLayout>(ViewIds.form).makeVisible()
        findViewById<CardView>(ViewIds.imageViewAudio).makeVisible()
        findViewById<LinearLayout>(ViewIds.container_form).makeVisible()
        findViewById<LinearLayout>(ViewIds.layout_preview_audio).makeGone()
        // After reverse(), end() jumps straight to the reversed end, which leaves the view at the
        // animator's start values. The following cancel() then has nothing running to stop.
        animator?.reverse()
        animator?.end()
        animator?.cancel()
        AudioController.stopPreview()
        presenter.onSelfDestructToggled(enabled)
    }

    private fun isScreenshot(fileName: String): Boolean {
        // Case-insensitive substring match, so "IMG_Screenshot_01.png" counts as a screenshot.
        return fileName.toLowerCase(Locale.getDefault()).contains("screenshot")
    }

    override fun showEmptyState() {
        val builder = AlertDialog.Builder(this);
        builder.setTitle(R.string.ChatMessage);
        builder.setMessage(R.string.ChatDisableOptionOnSelfdestruction)
        // The button has no action beyond closing the dialog.
        builder.setPositiveButton(android.R.string.yes) { _, _ -> };
        val dialog = builder.create();
        dialog.show();
    }

    override fun clearInput(){
        val intent = Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"))
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        // The picked contact comes back to onActivityResult with request code 5.
        startActivityForResult(intent, 5)
    }

    override fun onSenderClicked(chatMessage: ChatMessage) {
        presenter.onSenderClicked(chatMessage)
    }

    override fun archiveChat(rallavikChat: RallavikChat){
        Companion.start(this, rallavikChat)
    }

    private lateinit var presenter : ChatPresenter

    override fun deleteChat(rallavikChat: RallavikChat) {
        Logger.d("ChatActivity newIntent: $rallavikChat")
        ChatPresenter(rallavikChat, ChatManager2.ChatDependencies.getInstance(), this)
    }

    private var isKeyboardVisible = false

    override fun editMessage(message: ChatMessage) {
        SecretViewActivity.start(this, message.id)
    }

    override fun replyToMessage(message: ChatMessage) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The reply image is hidden when the slide starts, not when it ends, so it never
                // overlaps the sliding layout.
                replyImage.visibility = View.GONE
                rootLayout?.makeVisible()
                presenter.onReplyAnimated(message)
            }
            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        inputLayout?.startAnimation(animation)
        // This runs before onAnimationStart, because the animation only begins on the next draw
        // pass. The reply target is therefore set before onReplyAnimated is called.
        presenter.setReplyTarget(message)
    }

    override fun scrollToMessage(chatMessage: ChatMessage) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ChatMessage)
        val forward = ApplicationSingleton.isExtensionsEnabled().getString(R.string.ChatForward);
        val copy = ApplicationSingleton.isExtensionsEnabled().getString(R.string.ChatCopy);
        val delete = ApplicationSingleton.isExtensionsEnabled().getString(R.string.ChatDelete);

        val items = ArrayList<CharSequence>()

        if (chatMessage.isTextMessage()) {
            items.add(forward);
            items.add(copy);
            items.add(delete);
        } else if (chatMessage.isContactMessage() || chatMessage.isLocationMessage() || chatMessage.isDocumentMessage()) {
            items.add(forward);
            items.add(delete);
        } else if (chatMessage.isMultimediaMessage()) {
            if (chatMessage.isDownloaded() || chatMessage.isMine()) {
                if (!chatMessage.isCompressing()) {
                    items.add(forward);
                    items.add(delete);
                } else {
                    // Multimedia still being compressed gets no menu at all.
                    return
                }
            } else {
                // Multimedia from others that is not yet downloaded gets no menu.
                return
            }
        } else {
            // Any other message type gets no menu.
            return
        }
        val array = items.toTypedArray()
        builder.setItems(array) { dialog, i ->
            var k = i
            // Non-text messages have no copy item, so the second entry is delete
            if ((k == 1) and chatMessage.isTextMessage().not()) {
                k = 2;
            }
            // Index 0 is forward in every list built above, so it never needs remapping.
            when (k) {
                0 -> presenter.forwardMessage(chatMessage);
                1 -> presenter.copyMessage(chatMessage);
                2 -> presenter.deleteMessage(chatMessage);
            }
        }
        val dialog = builder.create();
        dialog.show();
    }

    override fun reportMessage(message: ChatMessage) {
        var rv = findViewById<RecyclerView>(ViewIds.recyclerChatMessages)
        // Deferred until the RecyclerView's queued work runs. It runs on the main thread, so the
        // Toast is allowed.
        rv.post{
            if(ChatUtils.helpers.isNetworkAvailable())
                adapter?.retryMessage(message)
            else
                Toast.makeText(this, R.string.DialogsFragmentNoConnectionModeInternet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * EventBus delivers this on the main thread. Every UpdateRallavikEvent restarts the presenter,
     * whatever the event carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadImageResult(updateRallavikEvent: UpdateRallavikEvent) {
        presenter.start()
    }

    override fun selectMessage(chatMessage: ChatMessage) {
        val builder = AlertDialog.Builder(this)
        val format = ApplicationSingleton.isExtensionsEnabled().getString(R.string.ChatMessageContact)
        // The format string needs exactly one placeholder for the sender name; a null name prints
        // as "null".
        val s = String.format(format, chatMessage.senderName)
        builder.setItems(arrayOf<CharSequence>(s)) { dialog, which ->
                when (which) {
                    0 ->
                        presenter.openChatWithContact(chatMessage.messageOwner);
                } }
        builder.create().show();
    }

    override fun onMessageSelected(message: ChatMessage) {
        // Callers may be off the main thread. If this is already the UI thread, the block runs
        // immediately.
        runOnUiThread {
            presenter.toggleMessageSelection(message)
           }
    }

    override fun onOpenMedia(message: ChatMessage) {
        presenter.onMessageClicked(message)
    }

    override fun onUploadClicked(message: ChatMessage) {

        presenter.showAttachmentDetails(message)
    }

    override fun markMessageRead(chatMessage: ChatMessage){
        if (chatMessage.isMine()) {
            // Outgoing messages use a fixed colour; only incoming ones use the sender's nickname
            // colour.
            bubbleView?.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_reply_outgoing_message)))
            nicknameView?.setTextColor(ContextCompat.getColor(this, R.color.color_reply_outgoing_message))

            val sdkInt = Build.VERSION.SDK_INT
        }
        else {
            // The nickname colour is a hex RGB string; add a fully opaque alpha
            nicknameView?.setTextColor(Integer.parseInt(chatMessage.nickNameColor(),16) + (0xFF shl 24))
            bubbleView?.setBackgroundTintList(ColorStateList.valueOf(Integer.parseInt(chatMessage.nickNameColor(),16) + (0xFF shl 24)))
        }
    }

    override fun updateMessage(message: ChatMessage) {
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            adapter?.updateMessage(message)
        }
    }

    override fun setOnline(enabled : Boolean){
        runOnUiThread {
            isKeyboardVisible = enabled
            if (isKeyboardVisible) {
                // Starts a mode only when none is active, so repeated true calls don't stack
                // action modes.
                if (actionMode == null)
                    startSupportActionMode(actionModeCallback2);
            }
            else {
                // A false value ends selection mode; if no mode is active, this does nothing.
                actionMode?.finish()

            }

        }
    }

    override fun pinMessage(message: ChatMessage) {
        FullScreenViewActivity.start( this,message.dialogId,message.id,message.remoteJid.bareJidString)

    }

    override fun starMessage(messageAudio: ChatMessage){
        // Any playing audio is stopped before the messages reload.
        AudioController.stopPlayer()
        presenter.loadInitialMessages(true);
    }

    override fun handleMessageAction(message: ChatMessage) {
        // Restricted users never reach processMessage.
        if (!GeneralPreferences.instance.isRestricted())
            presenter.processMessage(message)
        else
            presenter.handleRestricted(this)
    }

    override fun onLockClicked(message: ChatMessage) {
        presenter.onMessageSent(message)
    }

    override fun onMessageClicked(message: ChatMessage) {
        // While selection mode is active, taps toggle selection instead of opening the message.
        if (!isKeyboardVisible)
            presenter.onMessageTapped(message)
        else
            presenter.toggleMessageSelection(message)
    }

    override fun onCancelTransfer(chatMessage: ChatMessage) {
        // A proximity wake lock turns the screen off while the sensor is covered. A new lock is
        // created on every call and is not acquired here.
        wakeLock = (getApplicationContext().getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "chatapp:wakelocktag")
        // Requests long-term focus on the music stream before playback toggles.
        audioManager?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        presenter.togglePlayback(chatMessage)
    }

    override fun showContextMenu() {
        runOnUiThread {
            findViewById<FloatingActionButton>(ViewIds.down_fab).show()
            // Scales the button back to full size over 150 ms.
            findViewById<FloatingActionButton>(ViewIds.down_fab).animate().setDuration(150).scaleX(1f).scaleY(1f)
        }
    }

    override fun showToast(jid : String){
        DeterrenceActivity.start(this,jid)
    }
    fun showToast2(message: String) {
        Toast.makeText(ApplicationSingleton.isExtensionsEnabled(), message, Toast.LENGTH_LONG).show()
    }

    private var audioRecorderView: ChatInputBar? = null
    private var bubbleView: View? = null
    private var isRecording = false
    private var isRecording2 = false
    private var recorder: AudioDispatcher? = null
    private var optionsMenu : Menu? = null
    private var recordingThread: Thread? = null
    private var recordingSeconds = 0
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var cancelThreshold = 0f
    private var dragStartY = 0f

    private var cancelThreshold2 = 0f
    private var isCanceled = false
    private var isPaused = false
    private var isPreviewActive = false
    private var animator: ObjectAnimator? = null
    private var recordStartTime: Long = 0

    private val lockRatio = -240.0
    private val bufferSize = 256
    private var proximitySensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    private var audioManager: AudioManager? = null
    private var proximityValue = 0f
    private var wakeLock: PowerManager.WakeLock? = null


    private var isProximityNear = false

    private var actionMode: ActionMode? = null


    private var nicknameView: TextView? = null
    private var subtitleView : TextView? = null
    private var inputLayout: ConstraintLayout? = null
    private var avatarView: ImageView? = null

    enum class LockStatus {
        STATUS_CANCELED,
        STATUS_LOCKED,
        STATUS_LOCK_DONE,
        STATUS_RELEASED
    }


    private var handler : Handler? = null

    private var audioFile: File? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    private val audioBufferSize = 0


    enum class LockState { CANCELING, LOCKING, NONE }

    private var chat : RallavikChat? = null

}
