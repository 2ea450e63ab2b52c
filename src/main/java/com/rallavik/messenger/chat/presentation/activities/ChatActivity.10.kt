package com.rallavik.messenger.chat.presentation.activities

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chatview.MessageViewModel
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.adapters.MessagesAdapter
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chat.events.DialogEvent
import com.rallavik.messenger.chat.events.KickMessage
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.eventbus.AdminGranted
import com.rallavik.messenger.eventbus.BannedFromRoom
import com.rallavik.messenger.eventbus.NameChanged
import com.rallavik.messenger.eventbus.UserBanned
import com.rallavik.messenger.eventbus.UserLeft
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.ChatInputBar
import com.rallavik.messenger.utils2.makeInvisible
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.VoiceCallOutgoingActivity
import com.rallavik.messenger.xmpp.JidRallavik
import app.media.permission.PermissionHelper
import app.logging.core.Logger
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.ceil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity(), SensorEventListener,
    OutGoingMessageCallback,
    ChatView, MessagesAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.BottomSheetListener {

    private val adapter by lazy { MessagesAdapter(this) }

    private var audioFile: File? = null

    private var recordingPending: Boolean = false
    private var dragStartY: Float = 0F
    private var touchStartX: Float = 0F
    private var touchStartY: Float = 0F
    private var cancelThreshold: Float = 0F
    private var lockThreshold: Float = 0F
    private var isLocked = false

    private var isCanceled = false

    private var lockState: LockState? = null

    enum class LockState { CANCELING, LOCKING, NONE }

    enum class LockStatus { STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED }

    companion object Launcher {
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            // The whole chat object goes in under the "jid" key, so the receiving side must read
            // that key as a RallavikChat.
            intent.putExtra("jid", rallavikChat)
            // If this activity is already on the back stack, the activities above it are cleared
            // rather than a second copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

    override fun showMessages(messages: ArrayList<MessageViewModel>, added: Boolean, positionInserted: Int) {
        Logger.debug("show messageui")
        // The adapter is changed only on the main thread, whichever thread the presenter calls
        // from.
        Handler(Looper.getMainLooper()).post({ adapter.setMessages(messages) })
    }

    private lateinit var mPresenter: ChatPresenter
    private var actionMode: ActionMode? = null
    private lateinit var imageReply: ImageView
    private var audioRecorderView: ChatInputBar? = null
    private var recordingTimerTask: TimerTask? = null
    private var recordingThread: Thread? = null
    private var isRecording2 = false
    private var recordStartTime: Long = 0
    private var proximityValue: Float = 0F
    private var optionsMenu: Menu? = null
    private var handler: Handler? = null
    private var viewCache: HashMap<Int, View?>? = null

    override fun openSelfDestruction(remoteJid: JidRallavik) {
        SelfDestructionActivity.start(this, remoteJid)
    }

    override fun updateMessage2(message: MessageViewModel, scroll: Boolean) {
        Logger.debug("add messageui")
        val h = Handler(Looper.getMainLooper())
        h.post(AddMessageRunnable(this, message, scroll))
    }

    private fun openFilePicker(context: Context) {
        val intent = Intent()
            .setAction(Intent.ACTION_GET_CONTENT)
            .setType("file/*")
        context.startActivity(intent)
    }

    private fun updateSlidePosition(x: Float) {
        // The x offset is negative while the finger slides left. Once it passes the lock
        // threshold, the passcode check runs and both views snap back to their resting position.
        if (x < -lockThreshold) {
            checkPasscodeLock()
            findViewById<CardView>(ViewIds.imageViewAudio)?.translationX = 0f
            findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.translationX = 0f
            return
        }

        findViewById<CardView>(ViewIds.imageViewAudio)?.translationX = x
        findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.translationX = x
        findViewById<CardView>(ViewIds.layoutLock)?.translationY = 0F
        findViewById<CardView>(ViewIds.imageViewAudio)?.translationY = 0F

        val imageViewMic = findViewById<ImageView>(ViewIds.imageViewMic)
        if (imageViewMic != null) {
            val layoutLock = findViewById<CardView>(ViewIds.layoutLock)
            // The lock hint stays visible only while the drag is shorter than half the mic icon's
            // width. For example, with a 48 px icon, it hides once the offset reaches 24 px.
            if (abs(x) < imageViewMic.width / 2) {
                if (layoutLock?.visibility != View.VISIBLE) layoutLock?.makeVisible()
            } else {
                if (layoutLock?.visibility != View.GONE) layoutLock?.visibility = View.GONE
            }
        }
    }

    private fun ceilToPixels(value: Float): Int {
        // With a fixed density of 1, this only rounds up. For example, 12.2 becomes 13.
        val density = 1f
        return ceil(density * value).toInt()
    }

    override fun onReplyClicked(
        position: Int,
        message: ChatMessage
    ) {
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages)!!.scrollToPosition(position - 1)
        // The highlight is posted so it runs after the RecyclerView has handled the scroll and
        // laid out the target row.
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages)!!.post(Runnable { adapter.highlightItem(position) })
    }

    override fun showBitmap(decodedBitmap: Bitmap) {
        imageReply.makeVisible()
        Glide.with(this)
            .load(decodedBitmap)
            .apply(
                RequestOptions()
                    .placeholder(
                        ColorDrawable(
                            ContextCompat.getColor(
                                imageReply.context,
                                R.color.transparent_name_album_multimedia
                            )
                        )
                    )
                    .error(R.drawable.noimage)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageReply)
    }

    override fun updateToolbar(enableForward: Boolean, enableInfo: Boolean, enableDelete: Boolean, selectedCount: Int) {
        val menu: Menu? = actionMode?.menu
        if (menu != null) {
            // The action-mode menu is rebuilt from scratch on each call, so only the currently
            // enabled actions are shown. With no action mode active, nothing happens.
            menu.clear()

            if (enableForward) {
                val item: MenuItem = menu.add(
                    0,
                    R.id.action_forward,
                    0,
                    R.string.ChatForward
                )
                item.setIcon(R.drawable.forward)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            if (enableInfo) {
                val item: MenuItem = menu.add(
                    0,
                    R.id.action_info,
                    0,
                    R.string.ChatInfo
                )
                item.setIcon(R.drawable.information_outline)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            if (enableDelete) {
                val item: MenuItem = menu.add(
                    0,
                    R.id.action_delete,
                    0,
                    R.string.ChatDelete
                )
                item.setIcon(R.drawable.delete)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            // At zero selected items the previous title is left unchanged.
            if (selectedCount > 0) {
                actionMode?.title = selectedCount.toString()
            }
        }
    }

    override fun showError(localPath: String) {
    }

    /**
     * EventBus delivers each of these subscriptions on the main thread, so the handlers may touch
     * views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun kickMessage(kickMessage: KickMessage) {
    }

    // Looks up a view by id, caching the result for later calls.
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A missing view is stored as null, which reads the same as "not cached". So a lookup that
        // fails is retried with findViewById on every call.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun showNotificationDialog(option: Int, entityBareJid: JidRallavik) {
        val builder = AlertDialog.Builder(this)
        var options = arrayOf<CharSequence>(
            resources.getString(R.string.ChatDetailActionPublicNotifications),
            resources.getString(R.string.ChatDetailActionSemiPrivateNotifications),
            resources.getString(R.string.ChatDetailActionPrivateNotifications)
        )
        builder.setSingleChoiceItems(options, option, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                var option = 0
                // Any index outside 0 to 2 falls back to level 0. Each tap is applied right away,
                // and the Done button only closes the dialog.
                when (which) {
                    0 -> option = 0
                    1 -> option = 1
                    2 -> option = 2
                }
                mPresenter.setNotificationLevel(option)
            }
        })

        builder.setPositiveButton(resources.getString(R.string.ChatDetailDone)) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    override fun onMessageSent() {
    }

    override fun onMessageFailed() {
    }

    override fun sendFile(document: File) {
        val uri = FileProvider.getUriForFile(
            this,
            "com.rallavik.messenger.fileprovider",
            document
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.ms-powerpoint")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Without this grant, the viewing app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When no installed app handles this URI and type, the user gets a toast instead of a
        // crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "No Application Available to view this document",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun openChat(rallavikChat: RallavikChat, isVideo: Boolean) {
        // Both camera and microphone are requested for voice and video calls alike.
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        val ph = PermissionHelper(this, permissions)
        ph.requestPermissions(object : PermissionHelper.PermissionCallback {

            override fun onGranted() {
                VoiceCallOutgoingActivity.start(this@ChatActivity, rallavikChat, isVideo)
            }

            // When the system will no longer show the prompt, the user is sent to app settings and
            // this screen is closed.
            override fun onDeniedBySystem() {
                ph.openAppSettings()
                finish()
            }

            override fun onFinished() {
            }

            override fun onDenied(grantedPermission: Array<String>) {
                Logger.info(
                    "grantedPermission = [" + TextUtils.join(
                        ",",
                        grantedPermission
                    ) + "]"
                )
            }
        })
    }

    override fun setChatState(enabled: Boolean, currentCall: RallavikChat, isVideo: Boolean) {
        // runOnUiThread runs at once if already on the UI thread; otherwise it posts the update.
        // This lets callers report call state from any thread.
        runOnUiThread(ButtonUpdater(this, enabled, isVideo, currentCall))
    }

    /**
     * This holds a strong reference to the activity until it runs.
     */
    private class ButtonUpdater(
        private val activity: ChatActivity,
        private val enabled: Boolean,
        private val isVideo: Boolean,
        private val chat: RallavikChat
    ) :
        Runnable {

        override fun run() {
            activity.updateCallButtons(enabled, isVideo, chat)
        }
    }

    private fun updateRecordingState(lockStatus: LockStatus) {

        // This runs for every status, including cancel and release, and puts the gesture back to
        // the idle lock state.
        isLocked = true
        cancelThreshold = 0F
        dragStartY = 0F
        touchStartX = 0F
        touchStartY = 0F
        lockState = LockState.NONE

        findViewById<CardView>(ViewIds.imageViewAudio)?.animate()?.scaleX(1F)?.scaleY(1F)
            ?.translationX(0F)?.translationY(0F)?.setDuration(100)
            ?.setInterpolator(LinearInterpolator())?.start()

        findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.translationX = 0F

        findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.layoutLock)?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.layoutLock)?.translationY = 0F
        findViewById<ImageView>(ViewIds.imageViewLockArrow)?.clearAnimation()
        findViewById<ImageView>(ViewIds.imageViewLock)?.clearAnimation()

        // The reset above always runs, so a cancelled gesture still leaves thresholds, touch
        // origins and lock views cleared. Only the status-specific UI and recorder handling below
        // are skipped.
        if (isCanceled) return

        when (lockStatus) {
            LockStatus.STATUS_LOCKED -> {
                findViewById<CardView>(ViewIds.imageViewStop)?.makeVisible()
                findViewById<LinearLayout>(ViewIds.form)!!.makeInvisible()
                findViewById<LinearLayout>(ViewIds.container_form)!!.makeInvisible()
                findViewById<TextView>(ViewIds.cancelAudioRecording)?.makeVisible()
            }

            LockStatus.STATUS_CANCELED -> {
                findViewById<TextView>(ViewIds.timeText)?.clearAnimation()
                findViewById<TextView>(ViewIds.timeText)?.makeInvisible()
                findViewById<TextView>(ViewIds.cancelAudioRecording)?.makeInvisible()
                findViewById<ImageView>(ViewIds.imageViewMic)?.makeInvisible()
                findViewById<CardView>(ViewIds.imageViewStop)?.visibility = View.GONE

                recordingTimerTask?.cancel()
                // Cancelling also turns the self-destruct option off and marks recording as
                // stopped.
                lockPasscode()
                mPresenter.onSelfDestructToggled(false)
                isRecording2 = false
            }

            LockStatus.STATUS_LOCK_DONE, LockStatus.STATUS_RELEASED -> {
                findViewById<TextView>(ViewIds.timeText)?.clearAnimation()
                findViewById<TextView>(ViewIds.timeText)?.makeInvisible()
                findViewById<TextView>(ViewIds.cancelAudioRecording)?.makeInvisible()
                findViewById<ImageView>(ViewIds.imageViewMic)?.makeInvisible()

                findViewById<CardView>(ViewIds.imageViewStop)?.visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.form)!!.makeVisible()
                findViewById<LinearLayout>(ViewIds.container_form)!!.makeVisible()
                findViewById<LinearLayout>(ViewIds.recordingLayout)?.makeInvisible()
                findViewById<CardView>(ViewIds.layout_container_audio)!!.visibility = View.GONE

                recordingTimerTask?.cancel()

                isRecording2 = false
                // If stopping the recorder or starting the preview throws a RuntimeException, the
                // partial recording file is deleted and no preview is shown.
                try {
                    AudioController.stopRecording()
                    // The preview plays only when the recorder actually produced a file on disk.
                    audioFile?.let {
                        if (it.exists()) {
                            playAudioPreview(it)
                        }
                    }
                } catch (e: RuntimeException) {
                    audioFile?.delete()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateSubtitle(event: DialogEvent) {
    }

    override fun scrollToEnd() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun roomNameChanged(nameChanged: NameChanged) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adminGranted(adminGranted: AdminGranted) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userBanned(userBanned: UserBanned) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userLeft(userLeft: UserLeft) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun banned(banned: BannedFromRoom) {
    }

    /**
     * The second argument is passed to the adapter unchanged. updateMessage2 passes its scroll
     * flag here.
     */
    private class AddMessageRunnable(private val activity: ChatActivity, private val messageViewModel: MessageViewModel, private val added: Boolean) : Runnable {
        override fun run() {
            activity.adapter.addMessage(messageViewModel, added)
        }
    }
}
