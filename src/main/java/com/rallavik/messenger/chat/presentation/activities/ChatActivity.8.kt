package com.rallavik.messenger.chat.presentation.activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.media.MultimediaGridActivity
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Location
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.ContactBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chat.ui.FrameLayoutFixed
import com.rallavik.messenger.chatview.ChatBaseView
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chatview.MessageViewModel
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.extensions.hide
import com.rallavik.messenger.extensions.show
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.ui.components.ChatInputBar
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.JobSchedulerHelper
import app.logging.core.Logger
import app.media.picker.builder.GalleryBuilder
import app.media.model.MediaItem
import app.media.picker.ui.listener.GalleryListener
import app.media.permission.PermissionHelper
import be.tarsos.dsp.AudioDispatcher as AudioRecorder
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class ChatActivity : BaseActivity(), SensorEventListener, OutGoingMessageCallback, ChatView,
    MessageListAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.BottomSheetListener {
    private var bubbleView: View? = null
    private var replyImage: ImageView? = null
    private var isRecording = false
    private var recordingSeconds = 0
    private var sensorManager: SensorManager? = null
    private var touchStartX = 0f
    private var cancelThreshold = 0f
    private var lockThreshold = 0f
    private var recordingPending = false
    private var animator: ObjectAnimator? = null
    private var audioFile: File? = null
    private var videoFile:File? = null
    private var mediaRecorder: PermissionHelper? = null
    private var lockState: LockState? = null

    private var chat: RallavikChat? = null
    private var isKeyboardVisible = false
    private var recordingThread: Thread? = null

    private var actionMode: ActionMode? = null
    private var actionModeCallback2: AudioRecorder? = null

    private var audioRecorderView: ChatInputBar? = null
    private var audioManager: AudioManager? = null

    private var isRecording2 = false
    private var recordStartTime: Long = 0

    private var proximityValue = 0f
    private var optionsMenu: Menu? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var subtitleView: TextView? = null
    private var handler: Handler? = null




    enum class LockState {
        CANCELING, LOCKING, NONE
    }

    enum class LockStatus {
        STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED
    }


    private lateinit var mPresenter: ChatPresenter

    /**
     * Only acts while a recorder exists and is not yet stopped. Clearing the recorder at the end
     * makes a second call a no-op. The clip is sent only when state is true and a file was set.
     */
    override fun setTyping(state: Boolean) {
        val arRec = actionModeCallback2
        if (arRec != null && !arRec.isStopped) {
            arRec.stop()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (state) {
                // Local copy so the mutable property can be smart-cast to non-null after the
                // check.
                val audioFile = audioFile
                if(audioFile != null){
                    Log.i("stopRecording" , "stopRecording 2" )
                    mPresenter.sendAudio(audioFile)
                    startRecording()
                    hideSearch()
                }
                hideAttachments()
            }
            // Reset even when state is false, so the next recording starts from a clean flag.
            isRecording2 = false
            actionModeCallback2 = null
        }
    }

    override fun attachPresenter(presenter: ChatBaseView) {
        // Throws ClassCastException for any other ChatBaseView. The lifecycle observer is
        // registered before the view is attached.
        mPresenter = presenter as ChatPresenter
        lifecycle.addObserver(mPresenter)
        mPresenter.attachView(this)
    }

    override fun renameChat(setRallavikChat: RallavikChat) {
        chat = setRallavikChat
        Logger.log("ChatActivity: setupChat: $chat")
        // The runnable reads the chat property when it runs, not when this method was called. A
        // later call that lands first changes what is shown.
        runOnUiThread {
            // The input form stays disabled for outdated apps and for chat type 3
            if (!GeneralPreferences.isOutdated()) {
                // Chat type 3 gets the same locked form and hidden recording button as an outdated
                // app.
                if (chat!!.chatType == 3) {
                    val layoutForm: LinearLayout = findViewById(ViewIds.container_form)
                    setViewEnabled(this, layoutForm, false)
                    val layoutDisabled: FrameLayout = findViewById(ViewIds.buttonAudioRecording)
                    layoutDisabled.hide()
                } else {
                    val layoutForm: LinearLayout = findViewById(ViewIds.container_form)
                    setViewEnabled(this, layoutForm, true)
                    val layoutDisabled: FrameLayout = findViewById(ViewIds.buttonAudioRecording)
                    layoutDisabled.show()
                }
            } else {
                val layoutForm: LinearLayout = findViewById(ViewIds.container_form)
                setViewEnabled(this, layoutForm, false)
                val layoutDisabled: FrameLayout = findViewById(ViewIds.buttonAudioRecording)
                layoutDisabled.hide()
            }
            val photo = chat!!.photo
            getAttachmentAdapter(this).setChatType(chat!!.chatType)

            // Type 1 shows the contact photo or a placeholder. Type 2 loads a picture file
            // asynchronously. Type 3 shows the disabled panel.
            if(chat!!.chatType == 1){
                if(photo != null){
                    Glide.with(this)
                        .load(photo)
                        .into(findViewById<CircleImageView>(ViewIds.profileAvatarView))
                }else{
                    Glide.with(this)
                        .load(R.drawable.no_picture)
                        .into(findViewById<CircleImageView>(ViewIds.profileAvatarView))
                }

            }else if(chat!!.chatType == 2){
                // The views are updated through runOnUiThread, so they are touched on the main
                // thread whichever thread runs this callback.
                ChatUtils.createPictureFileAsync(chat!!.id) { file ->
                    if (file.exists()) {
                        runOnUiThread {
                            // Load image
                            Glide.with(this)
                                .load(file) // Load the file into Glide
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                .into(findViewById<CircleImageView>(ViewIds.profileAvatarView))
                        }
                    } else {
                        runOnUiThread {
                            val circleImageView: CircleImageView =
                                findViewById(ViewIds.profileAvatarView)
                            circleImageView.setImageResource(R.drawable.group_default_icon)
                        }
                    }

                }
            }else if(chat!!.chatType == 3){
                val layoutParent: FrameLayoutFixed = findViewById(ViewIds.disabled_panel)
                layoutParent.show()
                runOnUiThread {
                    val circleImageView: CircleImageView =
                        findViewById(ViewIds.profileAvatarView)
                    circleImageView.setImageResource(R.drawable.group_default_icon)
                }
            }


            val textTitle: TextView =
                findViewById(ViewIds.text_title)
            textTitle.text = chat!!.name

        }

    }

    override fun showSearchResults(
        multimediaEntityCaptured: ArrayList<MediaItem>,
        enableWatermark: Boolean
    ) {

        val galleryBuilder = GalleryBuilder(this)
        galleryBuilder.setEnableWatermark(enableWatermark)

        galleryBuilder.setType(2)
        galleryBuilder.setSelectedPhotos(multimediaEntityCaptured)
        // Only the first selected item is inspected. An empty list throws on index 0.
        val galleryListener = GalleryListener { multimediaEntities ->
            if (multimediaEntities[0].title == "image") {
                    mPresenter.sendImage(multimediaEntities[0])
            } else if (multimediaEntities[0].title == "video") {
                val audioVideoFile: File? = videoFile

                if(audioVideoFile  != null){
                    val maxSize = getMaxVideoSize(this)
                    // Strict comparison: a file exactly at the limit is rejected with a toast, not
                    // sent.
                    if (audioVideoFile.length() < maxSize) {

                        mPresenter.sendVideo(audioVideoFile, multimediaEntities[0].isChecked)
                        JobSchedulerHelper.startVideoCompressorService(this)
                    }
                    else {
                        val msg = this.getString(R.string.video_max_size)
                        showToast2(msg)

                    }

                }
            }
            // Cleared whatever the title was, so a later pick cannot resend the same video.
            videoFile = null
            hideAttachments()
            startRecording()
            hideSearch()
        }
        galleryBuilder.setListener(galleryListener)
        galleryBuilder.openViewer()
    }

    override fun refresh() {
        Toast.makeText(this, getString(R.string.license_not_support), Toast.LENGTH_SHORT).show();

    }

    override fun setMuted(muted: Boolean) {
        runOnUiThread {
            val headerView = findViewById<ProgressBar>(ViewIds.loadingProgressBar)
            // GONE rather than INVISIBLE, so the bar takes no layout space when hidden.
            headerView.visibility = if (muted) View.VISIBLE else View.GONE
        }
    }

    override fun setInputEnabled(state: Boolean) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isRecording2 = false

        var newState = state
        // A RuntimeException while stopping marks the clip unusable. It is then deleted rather
        // than sent, whatever state was passed.
        try{
            AudioController.stopRecording()
        }catch (e: RuntimeException){
            newState =false
            audioFile?.delete()
        }

        // Local copy for the smart cast. The exists() check below covers a file already deleted by
        // the catch block.
        val audioFile = audioFile
        if (audioFile != null) {
            if (newState) {
                mPresenter.sendAudioMessage(audioFile)
                startRecording()
                hideSearch()
            }else{
                if(audioFile.exists()){
                    audioFile.delete()
                }
            }
            hideAttachments()
        }

    }

    override fun showChatInfo(rallavikChat: RallavikChat) {

        // Shared-element transitions need API 21. Older devices open the detail screen without
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val toolbar: Toolbar? = findViewById(ViewIds.toolbar)
            // Each pair links a view to its transitionName. A missing view yields a null name in
            // the pair.
            val pairToolbar = Pair.create<View, String?>(
                findViewById(ViewIds.toolbar),
                toolbar?.transitionName
            )
            val pairText = Pair.create<View, String?>(
                findViewById(ViewIds.text_title),
                findViewById<TextView>(ViewIds.text_title)?.transitionName
            )
            val toolBarTransitionImage: CircleImageView? = findViewById(
                ViewIds.profileAvatarView
            )
            val pairImage = Pair.create<View, String?>(
                findViewById(ViewIds.profileAvatarView),
                toolBarTransitionImage?.transitionName
            )

            val transitionActivityOptions =
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    pairToolbar,
                    pairText,
                    pairImage
                )
            ChatDetailActivity.startWithTransition(this, transitionActivityOptions, rallavikChat.remoteJid.bareJidString)
        } else {
            ChatDetailActivity.start(this, rallavikChat.remoteJid.bareJidString)
        }
    }

    override fun muteChat(temporaryRallavikChat: RallavikChat) {

        val chatID = temporaryRallavikChat.id
        val chatRemoteJid: String = temporaryRallavikChat.remoteJid.entityBareJid.asEntityBareJidString()
        MultimediaGridActivity.start(this, chatID, chatRemoteJid, "")

    }

    override fun setSubtitle(messageId: String) {
        MessageInfoActivity.start(this, messageId)

    }


    override fun appendMessages(arrayList: ArrayList<MessageViewModel>) {
        Logger.log("load more messages")

        // Posting to the main looper lets this be called from any thread. The second post queues
        // the prepend behind work already pending on the list's view.
        Handler(Looper.getMainLooper()).post {
            val recyclerView: RecyclerView = this.findViewById(ViewIds.recyclerChatMessages)
            recyclerView.post {
                getAttachmentAdapter(this@ChatActivity).prependMessages(arrayList)
            }
        }

    }


    override fun shareMessage(message: ChatMessage) {

        // The listener is replaced on every call, so progress callbacks always refer to the latest
        // message passed here.
        AudioController.setListener(object : AudioController.PlaybackListener {
            override fun onProgressChanged(percentage: Float, currentPosition: Int) {

                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    getAttachmentAdapter(this@ChatActivity  ).markMessageProgress(
                        message,
                        percentage,
                        currentPosition
                    )
                }
            }

            override fun onPlaybackStarted() {
                // The proximity sensor is registered only once playback starts. Only completion
                // unregisters it; pausing does not.
                sensorManager?.registerListener(
                    this@ChatActivity,
                    getProximitySensor(this@ChatActivity),
                    SensorManager.SENSOR_DELAY_NORMAL
                )
                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    getAttachmentAdapter(this@ChatActivity  ).updateMessageProgress(message)
                }
            }

            override fun onPlaybackPaused() {
                // Released only when held, because releasing an unheld reference-counted wake lock
                // throws.
                if (wakeLock != null && wakeLock!!.isHeld) {
                    wakeLock!!.release()
                }
                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    getAttachmentAdapter(this@ChatActivity  ).updateMessageMedia(message)
                }
            }


            override fun onPlaybackCompleted() {
                sensorManager?.unregisterListener(this@ChatActivity)
                if (wakeLock != null && wakeLock!!.isHeld) {
                    wakeLock!!.release()
                }

                mPresenter.onMessageStopped(message)
                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    getAttachmentAdapter(this@ChatActivity  ).updateMessageState(message)
                }

                // Speakerphone is turned back off only on completion, mirroring the switch-on made
                // before playback.
                audioManager?.isSpeakerphoneOn = false
            }
        })

        // Routed to the speaker before the attachment fetch that starts playback.
        audioManager?.isSpeakerphoneOn = true
        message.getAttachment(DecryptAndPlayAudio)

    }

    override fun copyMessage(message: ChatMessage) {
        AudioController.pausePlayback()

    }

    override fun forwardMessage(message: ChatMessage) {
        message.getAttachment { attachment ->
            if (attachment != null) {
                val location: Location = Attachment.convertExtrasToLocation(attachment.extraParams)
                ChatUtils.openMapLocation(
                    this,
                    location.name,
                    location.latitude,
                    location.longitude
                )
            }
        }

    }

    override fun highlightMessage(message: ChatMessage) {
        AudioController.startPlayback()
    }


    private fun configureAudioSession(context: Context) {
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle(R.string.ChatMessageTitleFailed)
            builder.setMessage(R.string.ChatMessageAlertDialog)
            // Only the positive button continues to prepareAudioSession. The negative one just
            // dismisses the dialog.
            builder.setPositiveButton(
                R.string.ChatDialogDownloadOk
            ) { _, _ ->
                prepareAudioSession(this@ChatActivity, context)
            }
            builder.setNegativeButton(
                R.string.ChatDialogDownloadCancel,
                DismissDialogListener.instance
            )
            builder.create().show()
    }


    companion object Launcher {
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            // The chat travels under the "jid" key, so the receiving side must read that same key.
            intent.putExtra("jid", rallavikChat)
            // With CLEAR_TOP, an existing ChatActivity in the task is brought forward and the
            // activities above it are finished, instead of stacking a second chat screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

    override fun showMessageMenu(message: ChatMessage) {
        val modalBottomSheet = ContactBottomSheetDialogFragment()
        val bundle =Bundle()

        message.getAttachment(ContactSheetCallback(this,bundle,  modalBottomSheet))

    }
}
