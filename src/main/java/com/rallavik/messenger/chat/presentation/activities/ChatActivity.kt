package com.rallavik.messenger.chat.presentation.activities

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.util.Pair
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.Gallery.Builder as GalleryBuilder
import app.ui.listener.GalleryListener
import app.logging.core.Logger
import app.media.model.MediaItem
import app.media.permission.PermissionHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.events.DestroyMessageEvent
import com.rallavik.messenger.chat.events.DialogEvent
import com.rallavik.messenger.chat.events.KickMessage
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.events.TypingEvent
import com.rallavik.messenger.chat.events.UpdateMessageEvent
import com.rallavik.messenger.chat.events.UpdateMessageSelfDestruction
import com.rallavik.messenger.chat.events.UpdateRallavikEvent
import com.rallavik.messenger.chat.events.UpdateTransferEvent
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.media.FullScreenViewActivity
import com.rallavik.messenger.chat.media.MultimediaGridActivity
import com.rallavik.messenger.chat.media.SecretViewActivity
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.Location
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.network.MediaDownloader
import com.rallavik.messenger.network.UploadManager
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.ContactBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chat.privacy.ReadAndGoActivity
import com.rallavik.messenger.chat.ui.FrameLayoutFixed
import com.rallavik.messenger.chatview.ChatBaseView
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chatview.MessageViewModel
import com.rallavik.messenger.eventbus.AdminGranted
import com.rallavik.messenger.eventbus.BannedFromRoom
import com.rallavik.messenger.eventbus.GroupPermissionsChanged
import com.rallavik.messenger.eventbus.NameChanged
import com.rallavik.messenger.eventbus.OnDownloadMediaResult
import com.rallavik.messenger.eventbus.OnMediaProgress
import com.rallavik.messenger.eventbus.UserBanned
import com.rallavik.messenger.eventbus.UserLeft
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.DeterrenceActivity
import com.rallavik.messenger.presentation.activities.PlayerActivity
import com.rallavik.messenger.swipe.SwipeController
import com.rallavik.messenger.swipe.SwipeControllerActions
import com.rallavik.messenger.ui.components.EndlessRecyclerViewScrollListener
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.ChatUtils as FileUtils
import com.rallavik.messenger.utils.JobSchedulerHelper
import com.rallavik.messenger.utils2.hide
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeInvisible
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.utils2.show
import com.rallavik.messenger.utils2.textAsString
import com.rallavik.messenger.voip.VoiceCallOutgoingActivity
import com.rallavik.messenger.voip.utils.CallAudioRouter
import com.rallavik.messenger.voip.utils.NotificationIconMode
import com.rallavik.messenger.xmpp.JidRallavik
import de.hdodenhof.circleimageview.CircleImageView
import com.orhanobut.logger.Logger as OrhanobutLogger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil
import rm.com.audiowave.AudioWaveView
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.SilenceDetector
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.writer.WriterProcessor

/**
 * Implements SensorEventListener for proximity-based audio routing, ChatView for the presenter's
 * callbacks, the adapter's item listener and the listeners of the two bottom sheets; most of these
 * callbacks only forward to a single presenter method or open another activity.
 */
@Suppress("SpellCheckingInspection")
class ChatActivity :
    BaseActivity(),
    SensorEventListener,
    OutGoingMessageCallback,
    ChatView,
    MessageListAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.BottomSheetListener {

    /**
     * The chat on screen. onCreate reads it from the intent extra "jid" and again from saved
     * state, and onNewIntent and renameChat replace it; several methods dereference it with !!, so
     * it is expected to be non-null once onCreate has finished.
     */
    private var chat: RallavikChat? = null
    /**
     * Stored in onCreateOptionsMenu so mute, option and call items can be shown, hidden or
     * disabled later; it stays null until the menu is first created, which is why every use goes
     * through ?. and does nothing before that.
     */
    private var optionsMenu: Menu? = null
    /**
     * Bound to the looper of the thread that constructs the activity. It carries the delayed
     * recording reset, the hint hide and the recording time limit; onPause, onDestroy and the
     * preview's onPlaybackPaused all remove every pending callback on it, so those delayed steps
     * are dropped whenever one of them runs first.
     */
    var handler = Handler()
    /**
     * Set only by setOnline. While true the contextual action mode is open, and onMessageClicked
     * routes a tap to selection instead of the normal tap handling.
     */
    private var isKeyboardVisible: Boolean = false
    /**
     * False from the start and again once startRecordingUi runs; every updateRecordingState call
     * sets it true. infoMicrophoneClickListener only shows the hint while it is false.
     */
    private var isLocked: Boolean = false
    private var recordingPending: Boolean = false
    /**
     * True while the bin animation of a cancelled recording runs (set in lockPasscode, cleared
     * 1250 ms later) and after dismissDialog starts the dispatcher; while it is true, ACTION_MOVE
     * events on the audio card are swallowed.
     */
    private var isRecording: Boolean = false
    private var isPaused: Boolean = false
    /**
     * Set by markRecordingLocked once a recording is locked. While true, updateRecordingState
     * resets the shared views and returns before its per-status branch; hideKeyboard and the stop
     * button clear it before reporting the end.
     */
    private var isCanceled: Boolean = false
    /**
     * Raw x of the previous ACTION_MOVE, compared with the gesture origin to tell which way the
     * finger travels. updateRecordingState puts it back to 0, so on the first move of a new
     * gesture the left-of-origin test passes for any origin away from the screen edge.
     */
    private var touchStartX: Float = 0.toFloat()
    /**
     * Vertical partner of touchStartX, reset to 0 at the same time, so the first move also passes
     * the above-origin test.
     */
    private var touchStartY: Float = 0.toFloat()
    private var nicknameView: TextView? = null
    private var subtitleView: TextView? = null
    /**
     * Pixels per dp, computed in onCreate with applyDimension; lockPasscode multiplies it by 150
     * so the microphone rises 150 dp whatever the screen density, for example 300 px at a density
     * of 2.
     */
    private var density: Float = 0.toFloat()
    private var cancelThreshold: Float = 0.toFloat()
    /**
     * Leftward slide distance in pixels that cancels a recording; recomputed on every ACTION_DOWN
     * from the audio card's x and checked by updateSlidePosition.
     */
    private var lockThreshold: Float = 0.toFloat()
    /**
     * Raw screen x of the touch that began the gesture. It is only captured while it is 0, and
     * updateRecordingState resets dragStartY but not this one, so later gestures measure
     * horizontally from the first origin stored.
     */
    private var dragStartX: Float = 0.toFloat()
    /**
     * Raw screen y of the gesture origin; captured only while 0 and reset to 0 by
     * updateRecordingState, so each new gesture takes a fresh vertical origin.
     */
    private var dragStartY: Float = 0.toFloat()
    /**
     * Minimum travel before a move counts as a cancel or lock drag. It is private and only read in
     * this class, so it stays 0 and any movement away from the origin qualifies.
     */
    private var dragY: Float = 0.toFloat()
    private var touchOffsetX: Float = 0.toFloat()
    /**
     * Proximity wake lock created in onCancelTransfer before a voice message plays;
     * onSensorChanged acquires it with a timeout when the phone is held close, and the playback
     * listener set in shareMessage releases it on pause or completion.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var proximitySensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    /**
     * Last proximity reading acted on. onSensorChanged skips a reading equal to it, so audio
     * routing and the seek back only happen when the sensor actually changes value.
     */
    private var lastSensorValue: Float = 0.toFloat()
    private var audioManager: AudioManager? = null
    /**
     * Background of the reply panel, tinted with the outgoing colour or the sender's colour by
     * markMessageRead and setLoading.
     */
    private var bubbleView: View? = null
    /**
     * True while the option1 view is active: set by the option1 menu item and cleared by option2.
     * onMessagesDeleted then reloads with loadSelfDestructMessages instead of loadInitialMessages,
     * so the list stays in the same view.
     */
    private var isProximityNear: Boolean = false
    /**
     * The reply frame (R.id.frameLayoutreply) that replyToMessage slides in and hideRootLayout
     * removes.
     */
    private var inputLayout: ConstraintLayout? = null
    /**
     * Task handed to recordingTimer for the elapsed-time display; cancelled in
     * updateRecordingState when a recording is cancelled or finished.
     */
    private var recordingTimerTask: TimerTask? = null
    /**
     * A fresh Timer is made for each recording because a cancelled Timer cannot schedule again;
     * onDestroy cancels the last one.
     */
    private var recordingTimer: Timer? = null
    /**
     * Reset to 0 by startRecordingUi before the timer task is scheduled. It is public, and
     * RecordingTimerTask is constructed with this activity.
     */
    var recordingSeconds: Int = 0
    private var recordingThread: Thread? = null
    /**
     * Upward drag distance in pixels that locks a recording; set on each ACTION_DOWN and compared
     * by moveLockLayout with the negative vertical offset.
     */
    private var cancelThreshold2: Float = 0.toFloat()
    /**
     * The close button of the reply panel (R.id.closereply); onCreate makes its click call
     * presenter.hideReply.
     */
    private var avatarView: ImageView? = null
    /**
     * The open contextual action mode, or null. It is set in onCreateActionMode and cleared in
     * onDestroyActionMode, so setOnline uses it to avoid starting a second mode, and updateToolbar
     * and setUnreadCount only act while one is open.
     */
    private var actionMode: ActionMode? = null
    /**
     * Target file of the current voice recording. showAttachments and dismissDialog assign a new
     * file; it is deleted when stopping fails, when the preview is discarded and in onDestroy.
     */
    private var audioFile: File? = null
    /**
     * Output file handed to the video camera. It is written into saved state so a recreated
     * activity can still find the capture when the result arrives, and showSearchResults clears it
     * after use.
     */
    private var videoFile: File? = null
    /**
     * Output file handed to the photo camera; saved and restored like videoFile, sent on RESULT_OK
     * for request code 80 and deleted on RESULT_CANCELED.
     */
    private var photoFile: File? = null
    /**
     * Uptime in ms when dismissDialog started the current recording. Its delayed limit check
     * compares it with the value captured at start, so a check left over from an earlier recording
     * does nothing.
     */
    private var recordStartTime: Long = 0

    private var lastDragY: Float = 0f
    /**
     * Tells the preview's onPlaybackStarted whether to resume the waveform animator after a pause
     * or start it again from 0 after the first play or a completion.
     */
    private var isAudioPaused: Boolean = false
    /**
     * Animates the preview waveform's progress from 0 to 100 over the audio's duration; built in
     * playAudioPreview and stopped in hideAudioPreview.
     */
    private var animator: ObjectAnimator? = null
    /**
     * True while AudioController is recording into audioFile; set in showAttachments and cleared
     * whenever recording stops or is cancelled. onPause calls presenter.hideOverlay when it is
     * still true.
     */
    private var isRecording2: Boolean = false
    /**
     * The PermissionHelper of the latest request, microphone or location.
     * onRequestPermissionsResult forwards REQ_RECORD_AUDIO results to it, so a newer request
     * replaces whichever helper receives them.
     */
    private var mediaRecorder: PermissionHelper? = null
    /**
     * Thumbnail in the reply panel; lateinit and assigned in onCreate, so it must not be touched
     * before that.
     */
    private lateinit var replyImage: ImageView
    /**
     * Endless scroll listener on the message list; its onLoadMore asks the presenter for older
     * messages.
     */
    private var audioRecorderView : EndlessRecyclerViewScrollListener? = null
    private var isActive: Boolean = false
    private var playbackHeadSet: Boolean = false
    /**
     * TarsosDSP dispatcher of the recording started in dismissDialog; setTyping stops it and sets
     * it back to null, so null means no such recording is running.
     */
    private var recorder: AudioDispatcher? = null
    /**
     * While true, the audio card's touch handler returns true before any gesture handling.
     */
    private var isPreviewActive = false
    /**
     * Threshold handed to SilenceDetector in dismissDialog.
     */
    private val lockRatio = -240.0
    /**
     * Set true only by the RECORD_AUDIO onGranted callback and cleared by onFinished and
     * onDeniedBySystem. While false, each touch on the audio card creates a new PermissionHelper
     * and requests the permission, and the gesture code does not run.
     */
    private var isRecordingLocked: Boolean = false
    private var lastTouchX = 0f
    private var playbackThread: Thread? = null
    /**
     * Backing map of findCachedViewById, created on first use and never cleared in this class.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Assigned only in onResult. Because it is lateinit, any call before onResult has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: ChatPresenter
    /**
     * x of the last ACTION_DOWN on the message field; micTouchListener compares the ACTION_UP x
     * against it.
     */
    private var proximityValue: Float = 0f
    /**
     * Private and never assigned in this class, so it stays 0 and every -dragX * 40 offset in
     * lockPasscode works out to 0.
     */
    private var dragX = 0f
    /**
     * Byte limit for videos: setStatus and showSearchResults send a video only if File.length() is
     * below it and otherwise show the video_max_size toast.
     */
    private val maxAttachmentSize = 58720256L

    private var conversationId = 0L

    /**
     * Public flag set to false by both recording cancel buttons.
     */
    var isSelectionEnabled = false

    /**
     * Created on first access, which is onCreate's setHasStableIds call, before it is attached to
     * the RecyclerView.
     */
    val adapter by lazy { MessageListAdapter(ArrayList(), this) }
    /**
     * Cleared when the action mode closes.
     */
    private var isSelectionMode = false

    /**
     * Tolerance in seconds for isWithinTimeTolerance: the media observer acts on a screenshot only
     * when its DATE_ADDED lies within 10 s of the current time in seconds.
     */
    private val callStartTime: Long = 10

    init {
        ceilToPixels(80f)
    }

    /**
     * Which way a recording drag has committed: CANCELING for a left slide, LOCKING for an upward
     * one, NONE until the first qualifying move. updateRecordingState resets it to NONE.
     */
    enum class LockState {
        CANCELING,
        LOCKING,
        NONE,
    }
    /**
     * Direction chosen so far in the current gesture; once it is not NONE, the handler only
     * switches direction while the finger stays within half the card's width of the origin on the
     * other axis.
     */
    private var lockState = LockState.NONE

    /**
     * End states handed to updateRecordingState: LOCKED keeps recording with a stop button,
     * CANCELED throws the recording away, and LOCK_DONE (stop button) and RELEASED (finger lifted)
     * both stop it and build the preview.
     */
    enum class LockStatus { STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED }

    /**
     * String form of the external images URI; the observer only reacts to change URIs that start
     * with it.
     */
    private val chatId: String = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
    /**
     * Projection for the observer query: display name, file path and DATE_ADDED.
     */
    private val permissions = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED)
    /**
     * Sorts by DATE_ADDED descending, so moveToFirst lands on the newest image of the queried URI.
     */
    private val chatTag = MediaStore.Images.Media.DATE_ADDED + " DESC"
    /**
     * Watches external images from onResume to onPause. When the newest row has "screenshot" in
     * its path and was added within callStartTime seconds, presenter.restartSelfDestruct is
     * called. With a null Handler, ContentObserver delivers onChange on a binder thread rather
     * than the main thread, so the query and the presenter call run there.
     */
    private val mediaObserver =
        object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri) {
                if (uri.toString().startsWith(chatId)) {
                    // use closes the cursor even when reading throws; a null cursor skips the
                    // check.
                    contentResolver.query(uri, permissions, null, null, chatTag)?.use { c ->
                        if (c.moveToFirst()) {
                            val path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))
                            val dateAdded = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                            // DATE_ADDED is stored in seconds, so the current time is converted
                            // from ms to seconds before comparing.
                            val currentTime = System.currentTimeMillis() / 1000

                            Logger.info("path: $path, dateAdded: $dateAdded, currentTime: $currentTime")

                            // Both tests must pass: a screenshot added 30 s before this change is
                            // ignored, and so is a new image whose path lacks "screenshot".
                            if (isScreenshot(path) && isWithinTimeTolerance(currentTime, dateAdded)) {
                                presenter.restartSelfDestruct()
                            }
                        }
                    }
                }
                super.onChange(selfChange, uri)
            }
        }

    /**
     * Buffer size in samples for AudioDispatcherFactory.fromDefaultMicrophone.
     */
    private val audioBufferSize = 2048
    private val LOCK_RATIO = 1.5
    /**
     * Passed as the first argument of fromDefaultMicrophone, which is the sample rate in Hz.
     */
    private val bufferSize: Int = 44100

    /**
     * Contextual action mode for selected messages. onCreateActionMode stores the mode and adds
     * forward, info and delete; updateToolbar later clears and rebuilds those same ids. Each known
     * click goes to one presenter method and is consumed; other ids return false.
     */
    private val actionModeCallback: ActionMode.Callback =
        object : ActionMode.Callback {
            override fun onActionItemClicked(
                mode: ActionMode,
                item: MenuItem,
            ): Boolean =
                when (item.itemId) {
                    R.id.action_forward -> {
                        presenter.hideOverlay()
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

            // Returning true shows the mode; storing it first lets setOnline see an open mode and
            // updateToolbar rebuild its menu.
            override fun onCreateActionMode(
                mode: ActionMode,
                menu: Menu,
            ): Boolean {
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
                return true
            }

            // Returning false tells the framework the menu was not changed here.
            override fun onPrepareActionMode(
                mode: ActionMode,
                menu: Menu,
            ): Boolean = false

            // Runs whenever the mode closes, by finish, back or its close button: presenter and
            // adapter drop their selection and the list is redrawn.
            override fun onDestroyActionMode(mode: ActionMode) {
                presenter.clearPendingMessages()
                actionMode = null
                adapter.clearSelection()
                isSelectionMode = false
                // notifyDataSetChanged is posted so it runs after the current layout pass rather
                // than inside it.
                findViewById<RecyclerView>(ViewIds.recyclerChatMessages).apply {
                    post { this@ChatActivity.adapter.notifyDataSetChanged() }
                }
            }
        }

    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener =
        AudioFocusListener

    /**
     * Attached to the down FAB: scrolls to the newest message after a 201 ms delay, hides the FAB
     * and shrinks the unread badge.
     */
    private val attachClickListener: View.OnClickListener =
        View.OnClickListener {
            hideAttachments()
            startRecording()
            hideSearch()
        }

    /**
     * Attached to the send button. Text is trimmed, so blank input sends nothing; after sending,
     * setText("") fires messageTextWatcher, which swaps the send button back for the microphone.
     */
    private val emojiClickListener: View.OnClickListener =
        View.OnClickListener {
            val editText = findViewById<EditText>(ViewIds.messageEditText)
            val message = editText.textAsString().trim()

            if (message.isNotEmpty()) {
                presenter.sendText(message)
                findViewById<EditText>(ViewIds.messageEditText).setText("")
                hideAttachments()
                hideSearch()
                startRecording()
            }
        }

    /**
     * Attached to the camera button. Without CAMERA it asks with request code 16
     * (REQ_ACCESS_CAMERA), and onRequestPermissionsResult opens the camera once granted; below API
     * 23 nothing is requested here. With permission, storage disabled opens the camera at once,
     * while storage enabled shows configureAudioSession's dialog, whose positive button opens the
     * camera.
     */
    private val cameraClickListener: View.OnClickListener =
        View.OnClickListener {
            presenter.clearPendingMessages()
            when {
                ContextCompat.checkSelfPermission(
                    this@ChatActivity,
                    Manifest.permission.CAMERA,
                ) != PackageManager.PERMISSION_GRANTED -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.CAMERA,
                            ), /* requestCode = */
                            16,
                        )
                    }
                }
                !GeneralPreferences.instance.isStorageEnabled() -> {
                    openCamera()
                }
                else -> {
                    val context = this@ChatActivity
                    configureAudioSession(context)
                }
            }
        }

    /**
     * Attached to the more button: opens the multimedia bottom sheet for the chat's bare JID;
     * nothing happens while chat is null.
     */
    private val galleryClickListener: View.OnClickListener =
        View.OnClickListener {
            presenter.clearPendingMessages()
            chat?.let {
                val dialogFragment =
                    MultimediaBottomSheetDialogFragment(
                        it.remoteJid.getBareJidString(),
                    )
                dialogFragment.show(
                    supportFragmentManager,
                    dialogFragment.tag,
                )
            }
        }

    /**
     * Same as the gallery listener but opens the attachments bottom sheet.
     */
    private val attachmentsClickListener: View.OnClickListener =
        View.OnClickListener {
            presenter.clearPendingMessages()
            chat?.let {
                val dialogFragment =
                    AttachmentsBottomSheetFragment(
                        it.remoteJid.getBareJidString(),
                    )
                dialogFragment.show(
                    supportFragmentManager,
                    dialogFragment.tag,
                )
            }
        }

    /**
     * Attached to the message field. A horizontal swipe ending more than 70 px right of where it
     * began calls presenter.checkContactAccess: down at x 100 and up at 180 gives 80 and triggers,
     * up at 150 or at 20 does not. Returning false lets the field still handle the touch itself.
     */
    private val micTouchListener: View.OnTouchListener =
        View.OnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> proximityValue = event.x
                MotionEvent.ACTION_UP -> {
                    // performClick keeps accessibility services informed of the tap, as Android
                    // expects from touch listeners.
                    view.performClick()
                    val x = event.x
                    if (Math.abs(x - proximityValue) > 70 && x > proximityValue) {
                        presenter.checkContactAccess()
                    }
                }
                else -> {}
            }
            false
        }

    /**
     * Tapping the toolbar title area asks the presenter to show the chat profile.
     */
    private val onToggleClick: View.OnClickListener =
        View.OnClickListener {
            resumePresenter()
        }

    /**
     * Swaps the input bar's buttons as the text changes: non-blank text hides the microphone and
     * camera and shows send, while blank or whitespace-only text does the reverse. Runs on every
     * edit, including the programmatic clear after sending.
     */
    private val messageTextWatcher: TextWatcher =
        object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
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
                    // Non-blank text also hands the full, untrimmed text to the presenter on each
                    // change.
                    presenter.scheduleRestorePresence()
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
                    // Clearing the field, by hand or after sending, calls restorePresence.
                    presenter.restorePresence()
                }
            }

            // Both remaining TextWatcher callbacks are required by the interface and left empty.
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

    /**
     * Drives the hold-to-record gesture. Every event first clears pending selections. Until
     * RECORD_AUDIO has been granted, each event starts a new permission request and nothing else
     * happens. Once granted, ACTION_DOWN sets thresholds and starts the recording UI, ACTION_UP
     * reports RELEASED and ACTION_MOVE slides the card toward cancel or lock. The event then goes
     * to v.onTouchEvent, which lets the card's click listener fire, and returning true keeps the
     * gesture coming here.
     */
    private val audioTouchListener: View.OnTouchListener =
        View.OnTouchListener { v, event ->
            presenter.clearPendingMessages()
            if (!isRecordingLocked) {
                val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
                mediaRecorder = PermissionHelper(this@ChatActivity, permissions)
                mediaRecorder?.requestPermissions(
                    object : PermissionHelper.PermissionCallback {
                        override fun onGranted() {
                            isRecordingLocked = true
                        }

                        override fun onDenied(grantedPermission: Array<String>) {
                            Logger.debug("grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
                        }

                        // Whenever the helper reports onFinished, the flag is cleared and a dialog
                        // that can only be closed with OK explains the microphone permission.
                        override fun onFinished() {
                            isRecordingLocked = false
                            val builder = AlertDialog.Builder(this@ChatActivity)
                            builder.setMessage(getString(R.string.message_permission_microphone))
                            builder.setCancelable(false)
                            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                            builder.show()
                        }

                        // Permission refused by the system: the app settings open and this screen
                        // finishes.
                        override fun onDeniedBySystem() {
                            isRecordingLocked = false
                            mediaRecorder?.openAppSettings()
                            finish()
                        }
                    },
                )
            }
            if (isRecordingLocked) {
                // Recomputed for each event, so the direction is decided again on every move.
                var detectedState = LockState.NONE

                if (isPreviewActive) {
                    return@OnTouchListener true
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Both thresholds come from the card's x position. For example, x 280
                        // gives lockThreshold 100 and cancelThreshold2 112.
                        lockThreshold = (this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).x / 2.8).toFloat()
                        cancelThreshold2 = (this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).x / 2.5).toFloat()

                        // A non-zero origin left from an earlier gesture is kept; only a 0 value
                        // takes the new raw position.
                        if (dragStartX == 0f) {
                            dragStartX = event.rawX
                        }
                        if (dragStartY == 0f) {
                            dragStartY = event.rawY
                        }
                        // The UI and the elapsed clock start on touch down; the lock, slide-cancel
                        // and release paths later end it.
                        startRecordingUi()
                    }

                    // ACTION_CANCEL falls in this branch but only ACTION_UP reports RELEASED, so a
                    // cancelled gesture leaves the recording UI as it is.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (event.action == MotionEvent.ACTION_UP) {
                            updateRecordingState(LockStatus.STATUS_RELEASED)
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Set while the cancel animation plays or the dispatcher recording runs,
                        // so drags cannot start a second lock or cancel then.
                        if (isRecording) return@OnTouchListener true
                        val diffX = Math.abs(dragStartX - event.rawX)
                        val diffY = Math.abs(dragStartY - event.rawY)

                        // With touchStartX/Y still 0 at the first move the left and above tests
                        // pass, and the dominant axis then wins. Example: origin (500, 1500), now
                        // (430, 1490): diffX 70 beats diffY 10, so CANCELING.
                        if (diffX > dragY && diffX > dragY && touchStartX < dragStartX && touchStartY < dragStartY) {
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

                        // Once a direction is set, switching to CANCELING needs the finger no more
                        // than half the card's width above the origin. Card width 120, origin y
                        // 1500: rawY 1450 gives 1510 > 1500 and switches; rawY 1400 gives 1460 and
                        // keeps the lock direction.
                        if (detectedState == LockState.CANCELING) {
                            if (lockState != LockState.NONE) {
                                if (event.rawY + this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).width / 2 > dragStartY) {
                                    lockState = LockState.CANCELING
                                }
                            } else {
                                lockState = LockState.CANCELING
                            }
                            if (lockState == LockState.CANCELING) {
                                // The offset is rawX minus the origin x, negative when the finger
                                // has moved left, which is the sign updateSlidePosition compares
                                // with -lockThreshold.
                                updateSlidePosition(-(dragStartX - event.rawX))
                            }
                        } else if (detectedState == LockState.LOCKING) {
                            // Mirror of the cancel case: switching to LOCKING needs the finger no
                            // more than half a card width left of the origin x.
                            if (lockState != LockState.NONE) {
                                if (event.rawX + this@ChatActivity.findViewById<CardView>(ViewIds.imageViewAudio).width / 2 > dragStartX) {
                                    lockState = LockState.LOCKING
                                }
                            } else {
                                lockState = LockState.LOCKING
                            }
                            if (lockState == LockState.LOCKING) {
                                // rawY minus the origin y, negative when the finger has moved up;
                                // moveLockLayout locks once it passes -cancelThreshold2.
                                moveLockLayout(-(dragStartY - event.rawY))
                            }
                        }
                        // Stored as the previous position for the next move's direction test.
                        touchStartX = event.rawX
                        touchStartY = event.rawY
                    }
                }
            }
            // Forwarding the event lets the CardView run its own press and click handling, so a
            // short tap still reaches infoMicrophoneClickListener.
            v.onTouchEvent(event)
            true
        }

    private val cancelClickListener: View.OnClickListener =
        View.OnClickListener {
            isSelectionEnabled = false
            // A locked recording is marked cancelled so that lifting the finger does not end it;
            // the stop button ends it, so the mark is cleared before the gesture is reported.
            isCanceled = false
            updateRecordingState(LockStatus.STATUS_LOCK_DONE)
        }

    // Shows the microphone hint briefly and hides it again after three seconds
    private val infoMicrophoneClickListener: View.OnClickListener =
        View.OnClickListener {
            // isLocked is true after any updateRecordingState, so after the first finished or
            // cancelled recording the hint only shows again once startRecordingUi has cleared it.
            if (!isLocked && !isCanceled) {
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

    /**
     * Returns false so the toolbar's own touch handling and click listeners still run.
     */
    private val toolbarTouchListener = View.OnTouchListener { _, _ ->
        false
    }

    /**
     * Order matters: updateRecordingState(LOCKED) runs while isCanceled is still false, so the
     * stop button and cancel text appear; setting isCanceled afterwards makes the finger's later
     * ACTION_UP return early from updateRecordingState instead of stopping the recording.
     */
    private fun markRecordingLocked() {
        isLocked = true
        updateRecordingState(LockStatus.STATUS_LOCKED)
        isCanceled = true
    }

    /**
     * Pauses the preview playback; the play button calls this when audio is already playing.
     */
    private fun stopAudioController() {
        AudioController.pausePlayback()
    }

    /**
     * Swaps the input bar for the preview bar: form, audio card and container are hidden and the
     * preview layout shown; hideAudioPreview reverses each of these.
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

    /**
     * EventBus throws when the same subscriber registers twice, and this is called from both
     * onStart and onActivityResult, so the check is needed.
     */
    private fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Installs the layout's Toolbar as the action bar with an up arrow.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        findViewById<Toolbar>(ViewIds.toolbar).setOnTouchListener(toolbarTouchListener)
    }

    /**
     * Plays the recorded audio in the preview. The listener keeps the play/pause icon and the
     * waveform animator in step with AudioController, posting icon changes to the main looper. The
     * animator is started before playback and started or resumed again when playback reports it
     * has started.
     */
    private fun startAudioPreview() {
        this.animator?.start()
        AudioController.setListener(object : AudioController.PlaybackListener {
            override fun onPlaybackStarted() {
                Handler(Looper.getMainLooper()).post {
                    val imageViewPlayAudioPreview = findViewById<ImageView?>(ViewIds.imageViewPlayAudioPreview)
                    imageViewPlayAudioPreview?.setImageResource(R.drawable.pause_audio)

                    if (!this@ChatActivity.isAudioPaused) {
                        this@ChatActivity.animator?.start()
                    } else {
                        this@ChatActivity.animator?.resume()
                    }
                }
            }

            // Besides pausing the animator, this clears every pending callback on the shared
            // handler, including any delayed recording reset or hint hide.
            override fun onPlaybackPaused() {
                Handler(Looper.getMainLooper()).post {
                    val imageViewPlayAudioPreview = findViewById<ImageView?>(ViewIds.imageViewPlayAudioPreview)
                    imageViewPlayAudioPreview?.setImageResource(R.drawable.play_audio)

                }
                isAudioPaused = true

                this@ChatActivity.handler.removeCallbacksAndMessages(null)

                this@ChatActivity.animator?.pause()
            }

            // Clearing isAudioPaused makes the next play start the animator from 0 instead of
            // resuming it.
            override fun onPlaybackCompleted() {
                Handler(Looper.getMainLooper()).post {
                    val imageViewPlayAudioPreview = findViewById<ImageView?>(ViewIds.imageViewPlayAudioPreview)
                    imageViewPlayAudioPreview?.setImageResource(R.drawable.play_audio)
                }
                isAudioPaused = false
            }

            override fun onProgressChanged(progress: Float, progressInSeconds: Int) {
                Handler(Looper.getMainLooper()).post(PlaybackTimerRunnable())
            }
        })


        // Playback starts only after the listener is in place, so the first callbacks reach it.
        AudioController.startPlayback()
    }


    /**
     * Shows the recording state of the input bar: blinking clock, lock hint with bouncing arrow,
     * slide-to-cancel hint and microphone, and starts a 1 s Timer for the elapsed time. Called on
     * every ACTION_DOWN of the granted gesture.
     */
    private fun startRecordingUi() {


        val animation1: Animation = AnimationUtils.loadAnimation(this, R.anim.blink)
        val animation2 = AnimationUtils.loadAnimation(this, R.anim.jump)
        val animation3 = AnimationUtils.loadAnimation(this, R.anim.jump_fast)
        val simpleDateFormat = SimpleDateFormat("m:ss", Locale.getDefault())
        isLocked = false

        // scaleXBy and scaleYBy add to the current scale, so a card at 1 grows to 2;
        // updateRecordingState animates it back to exactly 1.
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

        // clearAnimation before starting keeps the jump animations from stacking when a new
        // gesture begins while the old ones still run.
        findViewById<ImageView>(ViewIds.imageViewLockArrow)?.clearAnimation()
        findViewById<ImageView>(ViewIds.imageViewLock)?.clearAnimation()

        findViewById<ImageView>(ViewIds.imageViewLockArrow)?.startAnimation(animation3)
        findViewById<ImageView>(ViewIds.imageViewLock)?.startAnimation(animation2)

        // A Timer cannot be reused after cancel, so the previous one is cancelled and a new one
        // created for every recording.
        recordingTimer?.cancel()
        val timer = Timer()
        recordingTimer = timer
        // With UTC, formatting a millisecond count such as 75000 gives 1:15 instead of a value
        // shifted by the device's zone offset.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        this.recordingTimerTask = RecordingTimerTask(this, simpleDateFormat)
        this.recordingSeconds = 0
        this.presenter.onSelfDestructConfigChanged()
        // Runs first with no delay, then every 1000 ms. The counter is reset just above so a new
        // recording starts from zero. Each call makes its own Timer, kept in a field so it can be
        // cancelled.
        timer.schedule(this.recordingTimerTask, 0, 1000L)

        // INVISIBLE instead of GONE keeps the form's space in the layout, so the bar's height does
        // not change under the recording views.
        findViewById<LinearLayout>(ViewIds.form).makeInvisible()
        findViewById<LinearLayout>(ViewIds.container_form).makeInvisible()
        findViewById<LinearLayout>(ViewIds.recordingLayout)?.makeVisible()
        findViewById<CardView>(ViewIds.layout_container_audio).makeVisible()
        // The cancel text of a locked recording runs the same cancel path as sliding left.
        findViewById<TextView>(ViewIds.cancelAudioRecording).setOnClickListener {
            isSelectionEnabled = false
            checkPasscodeLock()
        }

    }

    /**
     * notifyForDescendants is true, so changes to single images, whose URIs extend this one with
     * an id, also reach the observer; that is why it checks the URI prefix.
     */
    private fun registerMediaObserver() {
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, this.mediaObserver)
    }

    /**
     * Paired with registerMediaObserver: onResume registers and onPause unregisters.
     */
    private fun unregisterMediaObserver() {
        contentResolver.unregisterContentObserver(this.mediaObserver)
    }

    private fun resumePresenter() {
        presenter.showChatProfile()
    }


    /**
     * Starts the down FAB and unread badge at scale 0, hidden until showContextMenu and hideTyping
     * grow them. On API 21 and above the title, avatar and toolbar get the transition names that
     * showChatInfo passes as shared elements.
     */
    private fun refreshSession() {
        findViewById<FloatingActionButton>(ViewIds.down_fab).run {
            scaleX = 0f
            scaleY= 0f
        }
        findViewById<TextView>(ViewIds.unreadBadgeTextView).run {
            scaleX = 0f
            scaleY = 0f
        }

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
     * Cancels the recording: isLocked goes true and the CANCELED branch of updateRecordingState
     * hides the recording UI, stops the timer and starts the bin animation.
     */
    private fun checkPasscodeLock() {
        isLocked = true
        updateRecordingState(LockStatus.STATUS_CANCELED)
    }

    // Throws the microphone icon into the bin and restores the input form afterwards.
    private fun lockPasscode() {
        // The microphone is made visible and upright before it is thrown into the bin.
        val imageMic = findViewById<View>(ViewIds.imageViewMic)
        if (imageMic != null) {
            imageMic.makeVisible()
        }

        val imageMic2 = findViewById<View>(ViewIds.imageViewMic)
        if (imageMic2 != null) {
            imageMic2.setRotation(0F)
        }

        // isRecording is set here, before the animation runs. The delayed block below clears the
        // pending state and resets this flag.
        isRecording = true
        // The audio card is disabled so no new gesture starts during the animation; the delayed
        // block re-enables it.
        val audio = findViewById<View>(ViewIds.imageViewAudio)
        if (audio != null) {
            audio.setEnabled(false)
        }
        val more = findViewById<View>(ViewIds.moreButton)
        more.makeInvisible()

        val form = findViewById<View>(ViewIds.container_form)
        form.makeVisible()


        // The first stage of the microphone animation lasts 500 ms and its return 350 ms, so this
        // reset runs after both.
        handler.postDelayed({
            recordingPending = false
            isRecording = false
            val audio = findViewById<View>(ViewIds.imageViewAudio)
            if (audio != null) {
                audio.setEnabled(true)
            }

            val layout = findViewById<View>(ViewIds.recordingLayout)
            if (layout != null) {
                layout.visibility = View.GONE
            }

            findViewById<View>(ViewIds.moreButton).makeVisible()
        }, 1250)


        // Throw stage: the microphone rises 150 dp (-300 px at density 2), turns 180 degrees and
        // grows by 0.6 to 1.6 times over 500 ms; its start opens the bin, its end drops the
        // microphone in and closes the lid.
        val microphone = findViewById<View>(ViewIds.imageViewMic)
        if (microphone != null) {
            val animate = findViewById<View>(ViewIds.imageViewMic)?.animate()
            if (animate != null) {
                val translation = -density * 150
                val anim = animate.translationY(translation)
                if (anim != null) {
                    var animVar = anim.rotation(180F)
                    if (animVar != null) {
                        animVar = animVar.scaleXBy(.6F)
                        if (animVar != null) {
                            animVar = animVar.scaleYBy(.6F)
                            if (animVar != null) {
                                animVar = animVar.setDuration(500)
                                if (animVar != null) {
                                    animVar = animVar.setInterpolator(DecelerateInterpolator())
                                    if (animVar != null) {
                                        animVar = animVar.setListener(object : Animator.AnimatorListener {
                                            // Bin and lid start offset by -dragX * 40 and slide to
                                            // 0 while the lid swings open to -120 degrees over 350
                                            // ms.
                                            override fun onAnimationStart(animation: Animator) {
                                                val coverImg = findViewById<View>(ViewIds.dustin)
                                                if (coverImg != null) {
                                                    coverImg.translationX = -dragX * 40
                                                }
                                                val cover = findViewById<View>(ViewIds.dustin_cover)
                                                if (cover != null) {
                                                    cover.translationX = -dragX * 40
                                                }
                                                if (findViewById<View>(ViewIds.dustin_cover) != null) {
                                                    var covAnim = findViewById<View>(ViewIds.dustin_cover).animate()
                                                    if (covAnim != null) {
                                                        covAnim = covAnim.translationX(0F)
                                                        if (covAnim != null) {
                                                            covAnim = covAnim.rotation(-120F)
                                                            if (covAnim != null) {
                                                                covAnim = covAnim.setDuration(350)
                                                                if (covAnim != null)
                                                                    covAnim.setInterpolator(DecelerateInterpolator())?.start()
                                                            }
                                                        }
                                                    }
                                                }
                                                if (findViewById<View>(ViewIds.dustin) != null) {
                                                    var dustAnim = findViewById<View>(ViewIds.dustin).animate()
                                                    if (dustAnim != null) {
                                                        dustAnim = dustAnim.translationX(0F)
                                                        if (dustAnim != null) {
                                                            dustAnim = dustAnim.setDuration(350)
                                                            if (dustAnim != null) {
                                                                dustAnim = dustAnim.setInterpolator(DecelerateInterpolator())
                                                                if (dustAnim != null)
                                                                    // When the bin starts moving, the input form comes
                                                                    // back and the recording container is removed.
                                                                    dustAnim.setListener (object : Animator.AnimatorListener {
                                                                        override fun onAnimationStart(animation: Animator) {
                                                                            findViewById<View>(ViewIds.dustin)?.makeVisible()
                                                                            findViewById<View>(ViewIds.dustin_cover)?.makeVisible()
                                                                            this@ChatActivity.findViewById<LinearLayout>(ViewIds.form).makeVisible()
                                                                            findViewById<View>(ViewIds.layout_container_audio).visibility = View.GONE
                                                                        }

                                                                        override fun onAnimationEnd(animator: Animator) {}

                                                                        override fun onAnimationCancel(animator: Animator) {}

                                                                        override fun onAnimationRepeat(animator: Animator) {}

                                                                    })?.start()
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Drop stage: the microphone returns to y 0 and normal
                                            // scale over 350 ms; when that ends it is hidden and
                                            // reset, the lid closes after 50 ms, and bin and lid
                                            // slide back to their offset after 250 ms.
                                            override fun onAnimationEnd(animation: Animator) {
                                                val anim = findViewById<View>(ViewIds.imageViewMic)?.animate()
                                                if (anim != null) {
                                                    var animVar = anim.translationY(0F)
                                                    if (animVar != null) {
                                                        animVar = animVar.scaleX(1F)
                                                        if (animVar != null) {
                                                            animVar = animVar.scaleY(1F)
                                                            if (animVar != null) {
                                                                animVar = animVar.setDuration(350)
                                                                if (animVar != null) {
                                                                    animVar = animVar.setInterpolator(LinearInterpolator())
                                                                    if (animVar != null) {
                                                                        animVar = animVar.setListener(object : Animator.AnimatorListener {
                                                                            override fun onAnimationStart(animation: Animator) {}

                                                                            override fun onAnimationEnd(animation: Animator) {
                                                                                findViewById<View>(ViewIds.imageViewMic)?.makeInvisible()
                                                                                findViewById<View>(ViewIds.imageViewMic)?.setRotation(0F)
                                                                                var coverAnim = findViewById<View>(ViewIds.dustin_cover)?.animate()
                                                                                if (coverAnim != null) {
                                                                                    coverAnim = coverAnim.rotation(0F)
                                                                                    if (coverAnim != null) {
                                                                                        coverAnim = coverAnim.setDuration(150)
                                                                                        if (coverAnim != null) {
                                                                                            coverAnim = coverAnim.setStartDelay(50)
                                                                                            if (coverAnim != null)
                                                                                                coverAnim.start()
                                                                                        }
                                                                                    }
                                                                                }
                                                                                var dustinAnim = findViewById<View>(ViewIds.dustin)?.animate()
                                                                                if (dustinAnim != null) {
                                                                                    dustinAnim = dustinAnim.translationX(-dragX * 40)
                                                                                    if (dustinAnim != null) {
                                                                                        dustinAnim = dustinAnim.setDuration(200)
                                                                                        if (dustinAnim != null) {
                                                                                            dustinAnim = dustinAnim.setStartDelay(250)
                                                                                            if (dustinAnim != null) {
                                                                                                dustinAnim = dustinAnim.setInterpolator(DecelerateInterpolator())
                                                                                                if (dustinAnim != null) {
                                                                                                    dustinAnim.start()
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                var dustin_coverAnim = findViewById<View>(ViewIds.dustin_cover)?.animate()
                                                                                if (dustin_coverAnim != null) {
                                                                                    dustin_coverAnim = dustin_coverAnim.translationX(-dragX * 40)
                                                                                    if (dustin_coverAnim != null) {
                                                                                        dustin_coverAnim = dustin_coverAnim.setDuration(200)
                                                                                        if (dustin_coverAnim != null) {
                                                                                            dustin_coverAnim = dustin_coverAnim.setStartDelay(250)
                                                                                            if (dustin_coverAnim != null) {
                                                                                                dustin_coverAnim = dustin_coverAnim.setInterpolator(DecelerateInterpolator())
                                                                                                if (dustin_coverAnim != null) {
                                                                                                    dustin_coverAnim = dustin_coverAnim.setListener(object : Animator.AnimatorListener {
                                                                                                        override fun onAnimationStart(animation: Animator) {}

                                                                                                        override fun onAnimationEnd(animation: Animator) {}

                                                                                                        override fun onAnimationCancel(animation: Animator) {}

                                                                                                        override fun onAnimationRepeat(animation: Animator) {}
                                                                                                    })
                                                                                                    if (dustin_coverAnim != null)
                                                                                                        dustin_coverAnim.start()
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }

                                                                            }

                                                                            override fun onAnimationCancel(animation: Animator) {}

                                                                            override fun onAnimationRepeat(animation: Animator) {}

                                                                        })
                                                                        if (animVar != null) {
                                                                            animVar.start()
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            override fun onAnimationCancel(animation: Animator) {}

                                            override fun onAnimationRepeat(animation: Animator) {}

                                        })
                                        if (animVar != null) {
                                            animVar.start()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launches the photo camera into a fresh JPEG file. The FileProvider URI goes in EXTRA_OUTPUT
     * and every app that can handle the intent gets read and write access to it, because the file
     * belongs to this app. The result returns with request code 80, where onActivityResult sends
     * the file on RESULT_OK and deletes it on RESULT_CANCELED. Nothing happens if no camera app
     * resolves the intent.
     */
    private fun openCamera() {
        val permissionIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (permissionIntent.resolveActivity(packageManager) != null) {
            // Cleared first so a file from an earlier capture is never sent if creating the new
            // one fails.
            photoFile = null
            // If an IOException is thrown, photoFile stays null, no capture intent is launched and
            // the user is told.
            try {
                photoFile = ChatUtils.createJpegFile()
            } catch (e: IOException) { Toast.makeText(this, R.string.ProfilePhotoFailed, Toast.LENGTH_SHORT).show() }

            val file = photoFile
            if (file != null) {
                val uri = Uri.fromFile(file)
                // Assigning flags replaces any flags already on the intent with the read grant.
                permissionIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)

                val resInfoList = packageManager.queryIntentActivities(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY)

                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // putExtra with the same key replaces the earlier value, so the FileProvider URI
                // set below is the one the camera receives on every API level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    permissionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                }

                permissionIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(permissionIntent, 80)
            }
        }
    }

    /**
     * Launches the video camera into a fresh MP4 file with the same FileProvider grants as
     * openCamera. The result returns with request code 2: RESULT_OK sends the file as "video",
     * RESULT_CANCELED deletes it.
     */
    private fun openVideoCapture() {
        val permissionIntent: Intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if(permissionIntent.resolveActivity(packageManager) != null) {
            videoFile = ChatUtils.createMp4File()
            val file = videoFile

            if(file != null) {
                permissionIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                val videoUri = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)
                val resInfoList = packageManager.queryIntentActivities(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY)

                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val videoFile = videoFile

                if(videoFile != null) {
                    permissionIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
                    // Limits capture to 60 seconds, and EXTRA_VIDEO_QUALITY 1 asks for high
                    // quality; "height" and "width" are plain extra keys handed to the camera app
                    // as they are.
                    permissionIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
                    permissionIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    permissionIntent.putExtra("height", 1920)
                    permissionIntent.putExtra("width", 1080)
                    startActivityForResult(permissionIntent, 2)
                }
            }
        }
    }

    /**
     * Puts the input into a read-only state: every view in the form is disabled, the audio button
     * hidden and the disabled panel shown. showLoadingMore reverses all three.
     */
    override fun hideProgress() {

        runOnUiThread {
            setViewEnabledRecursive(findViewById<LinearLayout>(ViewIds.container_form), false)
            findViewById<View>(ViewIds.buttonAudioRecording).makeGone()

            val panel = findViewById<View>(ViewIds.disabled_panel)
            panel?.makeVisible()
        }

    }

    /**
     * Bottom sheet callbacks; each forwards to one presenter method.
     */
    override fun onMuteClick() {
        presenter.markChatOpened()
    }

    override fun onShareContactClick() {
        presenter.onSelfDestructClicked()
    }

    override fun onUnmuteClick() {
        presenter.clearMessages()
    }

    override fun onGalleryDocumentClick() {
        presenter.onRecordButtonClicked()
    }

    /**
     * Shows the voice_call_no_connection dialog, whose OK button only dismisses it.
     */
    override fun showTyping() {
        val dialog = android.app.AlertDialog.Builder(this)
        dialog.setMessage(R.string.voice_call_no_connection)
        dialog.setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val alertDialog = dialog.create()
        alertDialog.show()
    }


    /**
     * Same three-way choice as the camera button: a missing CAMERA permission is requested with
     * code 17 (REQ_CAPTURE_VIDEO), storage disabled launches video capture directly, otherwise
     * configureAudioSession's dialog is shown.
     */
    override fun onVideoClick() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 17)
                }
            }
            !GeneralPreferences.isStorageEnabled() -> {openVideoCapture()}
            else -> configureAudioSession(this)
        }
    }

    /**
     * Animates the down FAB to scale 0 and hides it; runOnUiThread lets the presenter call this
     * from any thread.
     */
    override fun startRecording() {
        runOnUiThread {
            findViewById<FloatingActionButton>(ViewIds.down_fab).animate().setDuration(150).scaleX(0F).scaleY(0F)
            findViewById<FloatingActionButton>(ViewIds.down_fab).hide()
        }
    }

    /**
     * Opens the file picker with request code 7; onActivityResult's document branch handles the
     * chosen file.
     */
    override fun stopRecording() { ChatUtils.openFilePicker(this, 7) }

    /**
     * Ends a locked recording: only when isCanceled is set, AudioController stops, and if stopping
     * throws the file is deleted. Clearing isCanceled before the RELEASED call lets
     * updateRecordingState go past its early return and build the preview.
     */
    override fun hideKeyboard() {
        this.isRecording2 = false
        if (isCanceled) {
            try {
                AudioController.stopRecording()
            } catch (e: RuntimeException) {
                audioFile?.delete()
            }
            isCanceled = false
            updateRecordingState(LockStatus.STATUS_RELEASED)
        }
    }

    /**
     * Shrinks the unread badge to 0; hideTyping grows it back.
     */
    override fun hideSearch() {

        runOnUiThread {
            findViewById<View>(ViewIds.unreadBadgeTextView).animate().setDuration(150).scaleX(0F).scaleY(0F)
        }
    }

    /**
     * When a call ends, the tap-to-return banner is hidden and the options menu rebuilt so the
     * call items show their current state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun callFinished(callFinished: CallAudioRouter) {
        val tapToReturn: TextView = this@ChatActivity.findViewById(ViewIds.tapToReturnCall)
        tapToReturn.makeGone()
        invalidateOptionsMenu()
    }

    /**
     * Builds the screen in this order: layout and listeners, then the chat from the intent
     * (overridden by saved state), then the presenter, adapter and list, and finally the audio
     * card's gesture listeners. The listeners that reach the presenter only run on later user
     * input.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // The keyboard stays hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        refreshSession()
        setupToolbar()
        // ApplicationSingleton is told a chat screen has opened; onPause later sets its current
        // chat to null.
        ApplicationSingleton.onChatOpened()
        findViewById<ImageButton>(ViewIds.sendMessageButton).setOnClickListener(emojiClickListener)
        findViewById<LinearLayout>(ViewIds.toolbar_content).setOnClickListener(onToggleClick)
        findViewById<ImageButton>(ViewIds.cameraButton).setOnClickListener(cameraClickListener)
        findViewById<ImageButton>(ViewIds.moreButton).setOnClickListener(galleryClickListener)
        findViewById<ImageButton>(ViewIds.attachmentsButton).setOnClickListener(attachmentsClickListener)
        findViewById<EditText>(ViewIds.messageEditText).setOnTouchListener(micTouchListener)
        findViewById<EditText>(ViewIds.messageEditText).addTextChangedListener(messageTextWatcher)
        findViewById<FloatingActionButton>(ViewIds.down_fab).setOnClickListener(attachClickListener)

        // A missing extras bundle or missing value throws here, since null cannot be cast to
        // RallavikChat.
        chat = intent.extras?.getParcelable<RallavikChat>("jid") as RallavikChat
        OrhanobutLogger.d("ChatActivity onCreateL: $chat")
        //reply view setup
        nicknameView = findViewById(R.id.usernamereply)
        subtitleView = findViewById(R.id.messagereply)
        inputLayout = findViewById(R.id.frameLayoutreply)
        avatarView = findViewById(R.id.closereply)
        bubbleView = findViewById<View>(R.id.viewpanel)
        replyImage = findViewById(R.id.image_reply)
        // After recreation the saved chat and capture file paths win over the intent, so a camera
        // result delivered to a new instance can still find its file.
        if (savedInstanceState != null) {
            chat = savedInstanceState.getParcelable<RallavikChat>("jid") as RallavikChat
            val path = savedInstanceState.getString("current_video_file_path")
            if (path != null) videoFile = File(path)
            val photoFilePath = savedInstanceState.getString("current_photo_file_path")
            if (photoFilePath != null) photoFile = File(photoFilePath)

        }

        // The presenter is not kept from this expression; the field is assigned when onResult
        // receives it.
        chat?.let {
            ChatPresenter(it, ChatManager.getInstance(), this)
        }
        // setHasStableIds throws once the adapter has observers, so it has to run before the
        // adapter is attached below.
        adapter.setHasStableIds(true)
        sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Null on devices without a proximity sensor; onSensorChanged then returns at once.
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The app wallpaper is drawn as the window background behind the list.
        val newBackground = ApplicationSingleton.getWallpaper()
        val decorView = window.decorView
        decorView.rootView
        window.setBackgroundDrawable(newBackground)

        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerChatMessages)
        recyclerView!!.adapter = adapter

        val linearLayoutManager = LinearLayoutManager(this)
        // Asks the presenter for older messages when scrolling nears the end of what is loaded.
        audioRecorderView = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                presenter.loadMoreMessages()
                OrhanobutLogger.d("load more; page = $page total items =  $totalItemsCount ")
            }
        }
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.let {
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.itemAnimator = ReusingItemAnimator()
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.layoutManager = linearLayoutManager
            // With splitting off, a multi-touch gesture is delivered to one child instead of being
            // split across message rows.
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.setMotionEventSplittingEnabled(false)
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.setHasFixedSize(true)

            findViewById<RecyclerView>(ViewIds.recyclerChatMessages).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Reports the visible range only when the scroll state changes (start, settle,
                // stop), not for every scrolled pixel.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                    presenter.onScrollChanged(visibleItemCount, totalItemCount, firstVisibleItemPosition, lastVisibleItemPosition)
                }
            })
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages).addOnScrollListener(audioRecorderView as EndlessRecyclerViewScrollListener)
            // Swiping a message row makes it the reply target and hides the keyboard.
            val swipeController = SwipeController(object : SwipeControllerActions {
                override fun onSwiped(i: Int) {
                    presenter.setReplyMessage(adapter.getChatMessage(i))
                    FileUtils.hideKeyboard(findViewById<EditText>(ViewIds.messageEditText))
                }
            })
            val itemTouchHelper = ItemTouchHelper(swipeController)
            itemTouchHelper.attachToRecyclerView(findViewById(ViewIds.recyclerChatMessages))
        }

        // The reply panel's close button clears the reply through the presenter.
        if (avatarView != null) {
            avatarView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.hideReply()
                }
            })
        }
        // Converts 1 dp to pixels for this screen, for example 2.0 on a 320 dpi display.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)


        // Touch and click listeners share the card: the touch listener forwards each event to
        // onTouchEvent, which performs the click that shows the hint.
        findViewById<CardView>(ViewIds.imageViewAudio).setOnTouchListener(audioTouchListener)
        findViewById<CardView>(ViewIds.imageViewAudio).setOnClickListener(infoMicrophoneClickListener)
        // The stop button may be absent from the layout; then no listener is set.
        findViewById<CardView>(ViewIds.imageViewStop)?.setOnClickListener(cancelClickListener)

    }

    /**
     * Any change of group permissions reloads the chat through the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupPermissionsChanged(e: GroupPermissionsChanged) {
        presenter.reloadChat()
    }

    /**
     * Hides the reply panel; visibility goes to GONE before the slide-down animation starts.
     */
    override fun hideRootLayout() {
        runOnUiThread{
            val slideDown = AnimationUtils.loadAnimation(this@ChatActivity,
                    R.anim.slide_down)

            inputLayout?.visibility = View.GONE
            inputLayout?.startAnimation(slideDown)
        }

    }


    override fun onSelfDestructClick() {
        presenter.showContactInfo()

    }

    override fun onNotificationClick() {
        presenter.showNotificationSettings()
    }

    override fun onMultimediaClick() {
        presenter.showChatDetails()
    }

    /**
     * Starts recording with AudioController into a new audio file and keeps the screen on.
     * isRecording2 becomes true only after the start returned; on IOException or
     * IllegalStateException it stays false and the keep-screen-on flag stays set.
     */
    override fun showAttachments() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            presenter.stopSelfDestructTimer()
            OrhanobutLogger.d("start recording audio")
            audioFile = FileUtils.createAudioFile()
            audioFile?.let {
                AudioController.startRecording(it)
                isRecording2 = true
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Scrolls to the last item after 201 ms so a message just added has been laid out first.
     */
    override fun hideAttachments() {
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).postDelayed({
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages).layoutManager?.scrollToPosition(adapter.itemCount - 1)

        }, 201)
    }

    /**
     * The presenter sees every result first; then this method handles its own request codes: 80
     * photo, 2 video, 4 place, 5 contact and 7 document.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The isRegistered check in registerEventBus makes this a no-op when onStart has already
        // registered.
        registerEventBus()
        presenter.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 80 && resultCode == Activity.RESULT_OK) {
            photoFile?.absolutePath?.let { presenter.sendImage(it, "image") }
        } else if (requestCode == 80 && resultCode == Activity.RESULT_CANCELED) {
            if (photoFile != null) photoFile!!.delete()
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            videoFile?.absolutePath?.let { presenter.sendImage(it, "video") }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            if (videoFile != null)
                videoFile!!.delete()
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // The picked place arrives as the "place" Parcelable extra; afterwards the FAB and
            // badge are reset.
            if (data != null && resultCode == Activity.RESULT_OK) {
                val place = data.getParcelableExtra<Place>("place")
                presenter.sendLocation(place)
            }
            startRecording()
            hideSearch()

        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            if (data != null) {
                val contact = data.data
                if (contact != null) {
                    // Asks the picked contact for its number and display name; the cursor is
                    // closed before the presenter is called.
                    val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME)
                    val cursor = contentResolver.query(contact, projection, null, null, null)
                    if (cursor != null) {
                        cursor.moveToFirst()
                        val numberColumnName = ContactsContract.CommonDataKinds.Phone.NUMBER
                        val nameColumnName = ContactsContract.Contacts.DISPLAY_NAME
                        val numberColumnIndex = cursor.getColumnIndex(numberColumnName)
                        val nameColumnIndex = cursor.getColumnIndex(nameColumnName)

                        val number = cursor.getString(numberColumnIndex)
                        val name = cursor.getString(nameColumnIndex)
                        cursor.close()
                        OrhanobutLogger.d("Contact selected: name = [$name], phone = [$number]")
                        presenter.sendContact(name, number)
                        startRecording()
                        hideSearch()
                    }
                }
            }
        } else if (requestCode == 7 && data?.data != null && resultCode == RESULT_OK) {
            // Only files whose name extension or URI path matches pdf, xlsx, doc, docx, ppt or
            // pptx are accepted: "report.pdf" passes, while "photo.jpg" on a path without those
            // words gets the fileNotSupported toast.
            data.data?.let { uri ->
                runOnUiThread {
                    val fileName: String = FileUtils.getDisplayName(this@ChatActivity, uri)
                    val extension = fileName.substringAfterLast('.', "")
                    if (extension != "pdf" && !uri.path!!.contains("pdf")) {
                        if (extension != "xlsx" && !uri.path!!.contains("xlsx")) {
                            if (extension != "doc" && !uri.path!!.contains("doc")) {
                                if (extension != "docx" && !uri.path!!.contains("docx")) {
                                    if (extension != "ppt" && !uri.path!!.contains("ppt")) {
                                        if (extension != "pptx" && !uri.path!!.contains("pptx")) {
                                            Toast.makeText(this@ChatActivity, R.string.fileNotSupported, Toast.LENGTH_SHORT).show()
                                            return@runOnUiThread
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The content is copied into a new local file with the same extension, then
                    // sent with the picked file's MIME type and display name.
                    val mime: String = FileUtils.getMimeType(this@ChatActivity, uri)
                    val inputStream: InputStream? = this@ChatActivity.contentResolver.openInputStream(uri)
                    val file = FileUtils.createDocumentFile(".$extension")
                    // use closes both streams even when copying throws; a null stream throws at
                    // !!.
                    inputStream!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    Thread.sleep(200)
                    presenter.sendFile(file, mime, fileName)
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        optionsMenu = menu
        return true
    }

    /**
     * A destroyed message is removed and the full list reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDestroyed(messageEvent: DestroyMessageEvent) {
        presenter.onMessageDeleted(messageEvent.id)
        presenter.loadInitialMessages(true)
    }

    /**
     * Reloads the full list whenever self-destruction of messages is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagesDeletedSecret(messageEvent: UpdateMessageSelfDestruction) {
        presenter.loadInitialMessages(true)
    }

    /**
     * Removes each deleted id, then reloads the list the user is viewing: the option1 list while
     * isProximityNear is true, otherwise the full list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagesDeleted(messageEvent: DeleteMessages) {
        for (s in messageEvent.messages) {
            presenter.onMessageDeleted(s)
        }
        if (isProximityNear) {
            presenter.loadSelfDestructMessages()
        } else {
            presenter.loadInitialMessages(true)
        }
    }

    /**
     * REQ_RECORD_AUDIO results go to the current PermissionHelper. Camera and video codes open
     * their capture when the first permission is granted; the video branch also always shows the
     * ChatRecordAudioAvailable toast, while the camera branch returns without one.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQ_RECORD_AUDIO -> mediaRecorder?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            REQ_ACCESS_CAMERA -> {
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
     * Paths of pending camera outputs and the chat are saved for onCreate to restore; the keys
     * match those read there, and EXTRA_JID is "jid".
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
        // The presenter switches to the new chat.
        if (chat != null) {
            presenter.onChatUpdated(chat!!)
        }
    }

    /**
     * Tears down in this order: presenter detached, pending handler work dropped, EventBus
     * unsubscribed, keyboard hidden, audio released when playing, any leftover recording file
     * deleted, sensor listener and recording timer stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        ChatUtils.hideKeyboard(findViewById<EditText>(ViewIds.messageEditText))
        if (AudioController.isPlaying()) {
            AudioController.release()
        }
        audioFile?.delete()
        sensorManager?.unregisterListener(this)
        recordingTimer?.cancel()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadImageResult(onDownloadMediaResult: OnDownloadMediaResult) {
        presenter.onMediaDownloaded(onDownloadMediaResult)
    }

    /**
     * Volume keys always adjust the media stream with the volume UI and are consumed, so ringer
     * volume never changes from this screen.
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
            // Both call items ask the presenter for call availability, true for video and false
            // for voice, but only when a network is connected; otherwise the chat header is
            // refreshed.
            R.id.video_call -> {
                if (ChatUtils.isNetworkConnected()) {
                    presenter.showCallAvailability(true)
                } else {
                    presenter.refreshChatHeader()
                }
                return super.onOptionsItemSelected(item)
            }
            R.id.voice_call -> {
                if (ChatUtils.isNetworkConnected()) {
                    presenter.showCallAvailability(false)
                } else {
                    presenter.refreshChatHeader()
                }
                return super.onOptionsItemSelected(item)
            }
            // Unmute and mute call the presenter, then invalidateOptionsMenu makes
            // onPrepareOptionsMenu ask the presenter to refresh the icons.
            R.id.unmute_item -> {
                presenter.clearMessages()
                invalidateOptionsMenu()
                return true
            }
            R.id.mute_item -> {
                presenter.markChatOpened()
                invalidateOptionsMenu()
                return true
            }
            // option1 and option2 swap: each loads its list, hides itself, shows the other and
            // sets isProximityNear so later deletions reload the same list.
            R.id.option1 -> {
                presenter.loadSelfDestructMessages()
                optionsMenu?.findItem(R.id.option1)?.isVisible = false
                optionsMenu?.findItem(R.id.option2)?.isVisible = true
                isProximityNear = true
                return super.onOptionsItemSelected(item)

            }
            R.id.option2 -> {
                presenter.loadInitialMessages(true)
                optionsMenu?.findItem(R.id.option2)?.isVisible = false
                optionsMenu?.findItem(R.id.option1)?.isVisible = true
                isProximityNear = false
                return super.onOptionsItemSelected(item)
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Leaving the screen detaches the presenter, clears the current chat, drops delayed handler
     * work, stops watching for screenshots and returns audio to normal mode; a recording still
     * running makes the presenter hide its overlay.
     */
    override fun onPause() {
        super.onPause()
        presenter.onDetach()
        ApplicationSingleton.setCurrentChat(null)
        handler.removeCallbacksAndMessages(null)
        unregisterMediaObserver()
        audioManager?.mode = AudioManager.MODE_NORMAL
        if (isRecording2) {
            presenter.hideOverlay()
        }
    }

    /**
     * Each rebuild of the menu asks the presenter to refresh; returning true keeps the menu shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        presenter.refreshNotificationIcon()
        return true
    }

    override fun onRestart() {
        super.onRestart()
        presenter.onViewReady()
        Logger.log("is restarting")
    }

    /**
     * While the app is locked, the presenter is not started or attached and the screenshot
     * observer is not registered.
     */
    override fun onResume() {
        super.onResume()
        if (!GeneralPreferences.isAppLocked()) {
            presenter.start()
            presenter.onAttach()
            registerMediaObserver()
        }
        Logger.log(audioManager?.mode.toString())
    }

    // Switches playback between earpiece and speaker as the proximity sensor changes.
    override fun onSensorChanged(event: SensorEvent) {
        val pSensor = proximitySensor
        // Nothing happens unless audio is playing and the device has a proximity sensor.
        if (!AudioController.isPlaying() || pSensor == null) {
            return
        }
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            // proximityDisabled lives in the companion and is shared by all instances.
            if (!proximityDisabled) {
                if (event.values[0] != lastSensorValue) {
                    lastSensorValue = event.values[0]
                    // Readings below maximumRange count as near. Many sensors report only 0 and
                    // their maximum, e.g. 0 or 5 cm: 0 switches to the earpiece, 5 to the speaker.
                    if (event.values[0] < pSensor.maximumRange) {
                        // Near: communication mode with the speaker off routes playback to the
                        // earpiece, playback steps back, and the wake lock is held for the audio's
                        // duration in ms.
                        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager?.isSpeakerphoneOn = false
                        AudioController.seekBack()
                        if (wakeLock != null) {
                            wakeLock!!.acquire(AudioController.getDuration().toLong())
                        }
                    } else {
                        // Far: music focus is requested and the speaker turned back on, again
                        // stepping playback back.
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

    /**
     * The presenter added as lifecycle observer in onResult is removed when the screen stops.
     */
    override fun onStop() {
        super.onStop()
        lifecycle.removeObserver(presenter)
    }

    /**
     * Asks for fine location; once granted, the place picker opens with request code 4, which
     * onActivityResult handles. This helper replaces mediaRecorder as the one receiving forwarded
     * results.
     */
    override fun onLocationClick() {
        mediaRecorder = PermissionHelper(this, arrayOf("android.permission.ACCESS_FINE_LOCATION"))
        mediaRecorder?.requestPermissions(object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                PlacePickerActivity.start(this@ChatActivity, 4)
            }

            override fun onDenied(grantedPermission: Array<String>) {
                Logger.write("grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
            }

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
        presenter.showDeleteDialog()
    }

    /**
     * Reverses hideProgress: the form is enabled again, the audio button shown and the disabled
     * panel hidden.
     */
    override fun showLoadingMore() {
        runOnUiThread {
            setViewEnabledRecursive(findViewById<LinearLayout>(ViewIds.container_form), true)
            findViewById<FrameLayout>(ViewIds.buttonAudioRecording)?.makeVisible()
            val disabledPanel: FrameLayoutFixed? = findViewById(ViewIds.disabled_panel)
            if (disabledPanel != null) {
                disabledPanel?.makeGone()
            }
        }
    }

    /**
     * Typing events for other chats are ignored. For chat type 2 the event's own text is shown;
     * for others, state 1 shows typing, 2 recording and anything else clears the line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateDialog(typingEvent: TypingEvent) {
        chat?.let {
            if (typingEvent.rallavikChat.remoteJid.getBareJidString() == it.remoteJid.getBareJidString()) {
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

        // Adapter updates are posted to the list so they run after any layout already queued.
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            adapter.updateMessageInfo(event.chatMessage)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateProgress(event: OnMediaProgress) {
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            adapter.updateMediaProgress(event)

        }
    }

    /**
     * The presenter records the new transfer status before the row is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTransfer(event: UpdateTransferEvent) {
        presenter.onMessageStatusChanged(event.chatMessage)
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            adapter.updateMessageDelayed(event.chatMessage)
        }
    }

    /**
     * Grows the unread badge back to full size.
     */
    override fun hideTyping() {
        runOnUiThread {
            findViewById<TextView>(ViewIds.unreadBadgeTextView).animate().setDuration(150).scaleX(1.0f).scaleY(1.0f)
        }
    }

    // Starts recording the microphone into audioFile on a background dispatcher thread
    override fun dismissDialog(){
        // Keeps the screen on; setTyping and setInputEnabled clear the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioFile = ChatUtils.helpers.createAudioFile()
        // The microphone is read at 44100 Hz in 2048-sample buffers with no overlap.
        recorder = AudioDispatcherFactory.fromDefaultMicrophone(bufferSize, audioBufferSize, 0)
        val ran = RandomAccessFile(audioFile?.absolutePath, "rw")
        // The WriterProcessor writes each buffer into audioFile through a RandomAccessFile, using
        // the dispatcher's format; SilenceDetector is added first, so it sees each buffer before
        // it is written.
        val recorderHandler = WriterProcessor(recorder?.format, ran)
        val silenceDetector = SilenceDetector(lockRatio, false)
        recorder?.addAudioProcessor(silenceDetector)
        recorder?.addAudioProcessor(recorderHandler)
        // The dispatcher runs on its own thread until setTyping stops it.
        recordingThread = Thread(recorder, "Audio Dispatcher")
        recordingThread?.start()
        isRecording = true
        presenter.stopSelfDestructTimer()
        recordStartTime = SystemClock.uptimeMillis()
        // recordStartTime doubles as the token of this recording; startedAt keeps the value the
        // delayed check must still see.
        val startedAt = recordStartTime
        // Auto-stop after the audio preference plus one second: with a preference of 30 the check
        // runs after 31000 ms and, if this recording is still running, tells the presenter to
        // close the overlay with true.
        handler.postDelayed({
            val duration = SystemClock.uptimeMillis() - recordStartTime + 0L
            val seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
            if (recordStartTime == startedAt && recorder?.isStopped == false &&
                    seconds >= GeneralPreferences.instance.getAudioPreference() + 1) {
                presenter.onOverlayClosed(true)
            }
        }, TimeUnit.SECONDS.toMillis(GeneralPreferences.instance.getAudioPreference() + 1L))
    }

    /**
     * Restores the input bar from the preview, stops the waveform and the player and reports the
     * outcome to the presenter: true from the send button and the 604801 case, false from the
     * delete button, errors and recordings under 1000 ms.
     */
    private fun hideAudioPreview(enabled: Boolean) {
        findViewById<LinearLayout>(ViewIds.form).makeVisible()
        findViewById<CardView>(ViewIds.imageViewAudio).makeVisible()
        findViewById<LinearLayout>(ViewIds.container_form).makeVisible()
        findViewById<LinearLayout>(ViewIds.layout_preview_audio).makeGone()
        animator?.reverse()
        animator?.end()
        animator?.cancel()
        AudioController.stopPlayer()
        presenter.onOverlayClosed(enabled)
    }

    /**
     * Case-insensitive substring test on the full path, so any folder or file name containing
     * "screenshot" matches.
     */
    private fun isScreenshot(fileName: String): Boolean {
        return fileName.lowercase(Locale.getDefault()).contains("screenshot")
    }

    /**
     * Shows the ChatDisableOptionOnSelfdestruction message; its button only closes the dialog.
     */
    override fun showEmptyState() {
        val builder = AlertDialog.Builder(this);
        builder.setTitle(R.string.ChatMessage);
        builder.setMessage(R.string.ChatDisableOptionOnSelfdestruction)
        builder.setPositiveButton(android.R.string.yes) { _, _ -> };
        val dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the phone-contact picker; request code 5 returns to onActivityResult, which reads
     * number and name.
     */
    override fun clearInput(){
        val intent = Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"))
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent, 5)
    }

    override fun onSenderClicked(chatMessage: ChatMessage) {
        presenter.onSenderClicked(chatMessage)
    }

    /**
     * Opens a chat through start, which adds FLAG_ACTIVITY_CLEAR_TOP.
     */
    override fun archiveChat(rallavikChat: RallavikChat){
        Companion.start(this, rallavikChat)
    }

    /**
     * Builds a new presenter for the given chat with the ChatManager2 dependencies; as in
     * onCreate, the field is replaced only through onResult.
     */
    override fun deleteChat(rallavikChat: RallavikChat) {
        OrhanobutLogger.d("ChatActivity newIntent: $rallavikChat")
        ChatPresenter(rallavikChat, ChatManager2.ChatDependencies.getInstance(), this)
    }

    override fun editMessage(message: ChatMessage) {
        SecretViewActivity.start(this, message.id)
    }

    /**
     * The reply panel slides up; setReplyMessage runs now and again when the animation starts.
     */
    override fun replyToMessage(message: ChatMessage) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                replyImage.visibility = View.GONE
                inputLayout?.makeVisible()
                presenter.setReplyMessage(message)
            }
            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        inputLayout?.startAnimation(animation)
        presenter.setReplyMessage(message)
    }

    /**
     * Builds a long-press menu by message type: text gets forward, copy and delete; contacts,
     * locations and documents get forward and delete; media gets forward and delete only when
     * downloaded or own and not compressing. Any other case returns without a dialog.
     */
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
            if (chatMessage.isDownloaded() || chatMessage.isMine) {
                if (!chatMessage.isCompressing()) {
                    items.add(forward);
                    items.add(delete);
                } else {
                    return
                }
            } else {
                return
            }
        } else {
            return
        }
        val array = items.toTypedArray()
        // For a two-item menu, tapping delete (index 1) becomes 2 and calls selectSingleMessage,
        // the same action as delete in the text menu.
        builder.setItems(array) { dialog, i ->
            var k = i
            // Non-text messages have no copy item, so the second entry is delete
            if ((k == 1) and chatMessage.isTextMessage().not()) {
                k = 2;
            }
            when (k) {
                0 -> presenter.showMessageList(chatMessage);
                1 -> presenter.copyToClipboard(chatMessage);
                2 -> presenter.selectSingleMessage(chatMessage);
            }
        }
        val dialog = builder.create();
        dialog.show();
    }

    /**
     * Resends the message when a network is connected, otherwise shows a no-connection toast;
     * posted to the list so it runs on the main thread after pending layout.
     */
    override fun reportMessage(message: ChatMessage) {
        var rv = findViewById<RecyclerView>(ViewIds.recyclerChatMessages)
        rv.post{
            if(ChatUtils.helpers.isNetworkConnected())
                MessageSender.getInstance().resendMessage(message)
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

    /**
     * One-item dialog using the sender's name in the format string; choosing it passes the message
     * owner to presenter.onPresenceChanged.
     */
    override fun selectMessage(chatMessage: ChatMessage) {
        val builder = AlertDialog.Builder(this)
        val format = ApplicationSingleton.isExtensionsEnabled().getString(R.string.GroupChatDetailPresenterActionMessage)
        val s = String.format(format, chatMessage.senderName)
        builder.setItems(arrayOf<CharSequence>(s)) { dialog, which ->
                when (which) {
                    0 ->
                        presenter.onPresenceChanged(chatMessage.messageOwner);
                } }
        builder.create().show();
    }

    /**
     * Hands the selection to the presenter on the UI thread.
     */
    override fun onMessageSelected(message: ChatMessage) {
        runOnUiThread {
            presenter.onMessageSelected(message)
           }
    }

    override fun onOpenMedia(message: ChatMessage) {
        presenter.onMessageClicked(message)
    }

    override fun onUploadClicked(message: ChatMessage) {

        presenter.openAttachment(message)
    }

    /**
     * Colours the reply panel: the sender's own messages get the outgoing colour, others the
     * sender's nickname colour.
     */
    override fun markMessageRead(chatMessage: ChatMessage){
        if (chatMessage.isMine) {
            bubbleView?.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_reply_outgoing_message)))
            nicknameView?.setTextColor(ContextCompat.getColor(this, R.color.color_reply_outgoing_message))

            val sdkInt = Build.VERSION.SDK_INT
        }
        else {
            // The nickname colour is a hex RGB string; add a fully opaque alpha
            nicknameView?.setTextColor(Integer.parseInt(chatMessage.nickNameColor(),16) + (0xFF shl 24))
            // Same colour as the nickname text: "1E88E5" parses to 0x1E88E5, and adding 0xFF shl
            // 24 gives 0xFF1E88E5. A string that is not hex throws NumberFormatException.
            bubbleView?.setBackgroundTintList(ColorStateList.valueOf(Integer.parseInt(chatMessage.nickNameColor(),16) + (0xFF shl 24)))
        }
    }

    override fun updateMessage(message: ChatMessage) {
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).post {
            adapter.refreshMessage(message)
        }
    }

    /**
     * Opens the contextual action mode at most once while enabled and finishes it when disabled,
     * which runs onDestroyActionMode's clean-up.
     */
    override fun setOnline(enabled : Boolean){
        runOnUiThread {
            isKeyboardVisible = enabled
            if (isKeyboardVisible) {
                if (actionMode == null)
                    startSupportActionMode(actionModeCallback);
            }
            else {
                actionMode?.finish()

            }

        }
    }

    override fun pinMessage(message: ChatMessage) {
        FullScreenViewActivity.start( this,message.dialogId,message.id,message.remoteJid.getBareJidString())

    }

    /**
     * Stops the player and reloads the full list.
     */
    override fun starMessage(messageAudio: ChatMessage){
        AudioController.stopPlayer()
        presenter.loadInitialMessages(true);
    }

    override fun onDownloadClicked(message: ChatMessage) {
        // Restricted (outdated) apps never reach downloadMessageMedia.
        if (!GeneralPreferences.isOutdated())
            presenter.downloadMessageMedia(message)
        else
            presenter.showDownloadFailed(this)
    }

    override fun onLockClicked(message: ChatMessage) {
        presenter.onMessageSent(message)
    }

    /**
     * While the action mode is open a tap selects; otherwise the presenter handles it as a normal
     * tap.
     */
    override fun onMessageClicked(message: ChatMessage) {
        if (!isKeyboardVisible)
            presenter.onMessageTapped(message)
        else
            presenter.onMessageSelected(message)
    }

    /**
     * Prepares audio playback: a new proximity wake lock, which turns the screen off while held
     * and near, and music focus are set up before the presenter toggles playback of the message.
     */
    override fun onCancelTransfer(chatMessage: ChatMessage) {
        wakeLock = (getApplicationContext().getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "chatapp:wakelocktag")
        audioManager?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        presenter.togglePlayback(chatMessage)
    }

    /**
     * Shows the down FAB and grows it back to full size.
     */
    override fun showContextMenu() {
        runOnUiThread {
            findViewById<FloatingActionButton>(ViewIds.down_fab).show()
            findViewById<FloatingActionButton>(ViewIds.down_fab).animate().setDuration(150).scaleX(1f).scaleY(1f)
        }
    }

    /**
     * Opens DeterrenceActivity for the given JID.
     */
    override fun showToast(jid : String){
        DeterrenceActivity.start(this,jid)
    }
    /**
     * Long toast built with the context returned by ApplicationSingleton.isExtensionsEnabled().
     */
    fun showToast2(message: String) {
        Toast.makeText(ApplicationSingleton.isExtensionsEnabled(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Stops the dispatcher recording if it is running: with state true the file is sent as audio
     * and the list reset, with false it is not sent. When no recorder is running nothing happens.
     */
    override fun setTyping(state: Boolean) {
        val arRec = recorder
        if (arRec != null && !arRec.isStopped) {
            arRec.stop()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (state) {
                val audioFile = audioFile
                if(audioFile != null){
                    Log.i("stopRecording" , "stopRecording 2" )
                    presenter.sendAudio(audioFile)
                    startRecording()
                    hideSearch()
                }
                hideAttachments()
            }
            isRecording2 = false
            recorder = null
        }
    }

    /**
     * Takes the presenter, registers it as a lifecycle observer and attaches this view. The cast
     * throws ClassCastException for any other ChatBaseView.
     */
    override fun onResult(presenter: ChatBaseView?) {
        this.presenter = presenter as ChatPresenter
        lifecycle.addObserver(this.presenter)
        this.presenter.attachView(this)
    }

    /**
     * Applies a chat to the screen on the UI thread: input enabled or disabled, the adapter's chat
     * type, the avatar by chat type and the title.
     */
    override fun renameChat(setRallavikChat: RallavikChat) {
        chat = setRallavikChat
        Logger.log("ChatActivity: setupChat: $chat")
        runOnUiThread {
            // The input form stays disabled for outdated apps and for chat type 3
            if (!GeneralPreferences.isOutdated()) {
                if (chat!!.chatType == 3) {
                    val layoutForm: LinearLayout = findViewById(ViewIds.container_form)
                    setViewEnabledRecursive(layoutForm, false)
                    val layoutDisabled: FrameLayout = findViewById(ViewIds.buttonAudioRecording)
                    layoutDisabled.hide()
                } else {
                    val layoutForm: LinearLayout = findViewById(ViewIds.container_form)
                    setViewEnabledRecursive(layoutForm, true)
                    val layoutDisabled: FrameLayout = findViewById(ViewIds.buttonAudioRecording)
                    layoutDisabled.show()
                }
            } else {
                val layoutForm: LinearLayout = findViewById(ViewIds.container_form)
                setViewEnabledRecursive(layoutForm, false)
                val layoutDisabled: FrameLayout = findViewById(ViewIds.buttonAudioRecording)
                layoutDisabled.hide()
            }
            val photo = chat!!.photo
            // The adapter renders rows by chat type.
            adapter.chatType = chat!!.chatType

            // Type 1 loads the chat photo, or no_picture when there is none.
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
                // Type 2 fetches the group picture file asynchronously and loads it with disk and
                // memory caching skipped, so a replaced file shows at once; a missing file shows
                // the default group icon.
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
                // Type 3 shows the disabled panel and the default group icon.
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

    /**
     * Opens the gallery viewer on captured media. Only the first returned item is used: an image
     * is sent as multimedia; a video sends videoFile when it is below maxAttachmentSize and starts
     * the compressor service, else shows a size toast.
     */
    override fun showSearchResults(
        multimediaEntityCaptured: ArrayList<MediaItem>,
        enableWatermark: Boolean
    ) {

        val galleryBuilder = GalleryBuilder(this)
        galleryBuilder.setEnableWatermark(enableWatermark)

        galleryBuilder.setType(2)
        galleryBuilder.setSelectedPhotos(multimediaEntityCaptured)
        val galleryListener = GalleryListener { multimediaEntities ->
            if (multimediaEntities[0].title == "image") {
                    presenter.sendMultimedia(multimediaEntities[0])
            } else if (multimediaEntities[0].title == "video") {
                val audioVideoFile: File? = videoFile

                if(audioVideoFile  != null){
                    val maxSize = maxAttachmentSize
                    if (audioVideoFile.length() < maxSize) {

                        presenter.sendVideo(audioVideoFile, multimediaEntities[0].isChecked)
                        JobSchedulerHelper.startVideoCompressorService(this)
                    }
                    else {
                        val msg = this.getString(R.string.video_max_size)
                        showToast2(msg)

                    }

                }
            }
            // Cleared in every case, so the next capture starts without a leftover file.
            videoFile = null
            hideAttachments()
            startRecording()
            hideSearch()
        }
        galleryBuilder.setListener(galleryListener)
        galleryBuilder.openViewer()
    }

    /**
     * Shows the license_not_support toast.
     */
    override fun refresh() {
        Toast.makeText(this, getString(R.string.license_not_support), Toast.LENGTH_SHORT).show();

    }

    /**
     * Shows the loading bar while muted is true.
     */
    override fun setMuted(muted: Boolean) {
        runOnUiThread {
            val headerView = findViewById<ProgressBar>(ViewIds.loadingProgressBar)
            headerView.visibility = if (muted) View.VISIBLE else View.GONE
        }
    }

    /**
     * Ends an AudioController recording: if stopping throws, the recording counts as discarded. A
     * kept file with state true is sent as a voice recording, otherwise it is deleted. The
     * screen-on flag is cleared in every case.
     */
    override fun setInputEnabled(state: Boolean) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isRecording2 = false

        var newState = state
        try{
            AudioController.stopRecording()
        }catch (e: RuntimeException){
            newState =false
            audioFile?.delete()
        }

        val audioFile = audioFile
        if (audioFile != null) {
            if (newState) {
                presenter.sendVoiceRecording(audioFile)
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

    /**
     * On API 21 and above opens chat details with a shared-element transition of toolbar, title
     * and avatar, using the names refreshSession set; earlier versions open it without.
     */
    override fun showChatInfo(rallavikChat: RallavikChat) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val toolbar: Toolbar? = findViewById(ViewIds.toolbar)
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
            ChatDetailActivity.start(this, transitionActivityOptions, rallavikChat.remoteJid.getBareJidString())
        } else {
            ChatDetailActivity.start(this, rallavikChat.remoteJid.getBareJidString())
        }
    }

    /**
     * Opens the media grid for the chat's id and bare JID with an empty last argument.
     */
    override fun muteChat(temporaryRallavikChat: RallavikChat) {

        val chatID = temporaryRallavikChat.id
        val chatRemoteJid: String = temporaryRallavikChat.remoteJid.entityBareJid.asEntityBareJidString()
        MultimediaGridActivity.start(this, chatID, chatRemoteJid, "")

    }

    override fun setSubtitle(messageId: String) {
        MessageInfoActivity.launch(this, messageId)

    }


    /**
     * Older messages are prepended through the list's queue after a hop to the main thread, so the
     * adapter only changes there.
     */
    override fun appendMessages(arrayList: ArrayList<MessageViewModel>) {
        Logger.log("load more messages")

        Handler(Looper.getMainLooper()).post {
            val recyclerView: RecyclerView = this.findViewById(ViewIds.recyclerChatMessages)
            recyclerView.post {
                adapter.prependMessages(arrayList)
            }
        }

    }


    /**
     * Plays a voice message: the speaker is turned on and a listener keeps the row, the proximity
     * sensor and the wake lock in step with playback. The sensor is registered when playback
     * starts and unregistered on completion; the wake lock is released on pause and completion.
     */
    override fun shareMessage(message: ChatMessage) {

        AudioController.setListener(object : AudioController.PlaybackListener {
            // Each progress update is posted to the list, so the adapter is changed on the main
            // thread.
            override fun onProgressChanged(percentage: Float, currentPosition: Int) {

                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    adapter.markMessageProgress(
                        message,
                        percentage,
                        currentPosition
                    )
                }
            }

            override fun onPlaybackStarted() {
                sensorManager?.registerListener(
                    this@ChatActivity,
                    proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    adapter.updateMessageProgress(message)
                }
            }

            override fun onPlaybackPaused() {
                if (wakeLock != null && wakeLock!!.isHeld) {
                    wakeLock!!.release()
                }
                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    adapter.updateMessageMedia(message)
                }
            }


            override fun onPlaybackCompleted() {
                sensorManager?.unregisterListener(this@ChatActivity)
                if (wakeLock != null && wakeLock!!.isHeld) {
                    wakeLock!!.release()
                }

                presenter.onMessageStopped(message)
                val recyclerView: RecyclerView = findViewById(ViewIds.recyclerChatMessages)
                recyclerView.post {
                    adapter.updateMessageState(message)
                }

                // Speaker off on completion, matching the on at the start.
                audioManager?.isSpeakerphoneOn = false
            }
        })

        audioManager?.isSpeakerphoneOn = true
        message.getAttachment(DecryptAndPlayAudio)

    }

    override fun copyMessage(message: ChatMessage) {
        AudioController.pausePlayback()

    }

    /**
     * Opens the attachment's location in a map app; a null attachment does nothing.
     */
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
            // Plain android.app dialog with the ChatMessageTitleFailed title, shown on camera or
            // video taps when storage is enabled.
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle(R.string.ChatMessageTitleFailed)
            builder.setMessage(R.string.ChatMessageAlertDialog)
            // Only the positive button continues to openCamera. The negative one just
            // dismisses the dialog.
            builder.setPositiveButton(
                R.string.ChatDialogDownloadOk
            ) { _, _ ->
                openCamera()
            }
            builder.setNegativeButton(
                R.string.ChatDialogDownloadCancel,
                DismissDialogListener
            )
            builder.create().show()
    }


    /**
     * Shows the contact bottom sheet; ContactSheetCallback receives the activity, an empty bundle
     * and the sheet.
     */
    override fun showMessageMenu(message: ChatMessage) {
        val modalBottomSheet = ContactBottomSheetDialogFragment()
        val bundle =Bundle()

        message.getAttachment(ContactSheetCallback(this,bundle,  modalBottomSheet))

    }

    /**
     * Opens a document with the Excel MIME type through the FileProvider; setFlags replaces the
     * flags with CLEAR_TOP and addFlags adds the read grant. Without a viewer app a toast is
     * shown.
     */
    override fun previewFile(tempFile: File) {
        val uri = FileProvider.getUriForFile(
            this,
            "com.rallavik.messenger.fileprovider",
            tempFile
        )

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.ms-excel")
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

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

    override fun leaveChat(rallavikChat: RallavikChat) {
        GroupChatDetailActivity.start2(this, rallavikChat.remoteJid.getBareJidString())
    }

    /**
     * Prepares the review bar for a finished recording: shows it, loads the waveform from the
     * file's bytes and the player, then decides. Under 1000 ms, unless the chat's selfDestruction
     * is 604801, the file is deleted and the preview closed with false; with 604801 the preview
     * closes at once with true; otherwise it stays for review.
     */
    private fun playAudioPreview(file: File) {
        try {

            showAudioPreview()
            findViewById<AudioWaveView>(ViewIds.waveAudioPreview).isTouchable = false

            AudioController.preparePlayer(file)
            findViewById<AudioWaveView>(ViewIds.waveAudioPreview).setRawData(FileUtils.readFileBytes(file.path))


            if (AudioController.getDuration() < 1000 && chat!!.selfDestruction != 604801) {
                if (file.exists()) {
                    file.delete()
                    hideAudioPreview(false)
                }

            } else if (chat!!.selfDestruction == 604801) {
                hideAudioPreview(true)

            } else {
                showAudioPreview()
            }

            // Listeners are set anew for each recording, replacing those of the previous preview.
            findViewById<ImageView>(ViewIds.imageViewPlayAudioPreview)?.setOnClickListener {
                if (!AudioController.isPlaying()) {
                    startAudioPreview()
                } else {
                    stopAudioController()
                }
            }

            findViewById<View>(ViewIds.sendMessageButtonAudio)?.setOnClickListener {

                hideAudioPreview(true)
            }

            findViewById<View>(ViewIds.imageViewDeletedAudioPreview)?.setOnClickListener {

                hideAudioPreview(false)
            }

            // Set up the waveform progress animator on the main thread
            Handler(Looper.getMainLooper()).post {
                // Built on the main looper after the player is prepared, so its duration matches
                // the recording.
                animator =
                    ObjectAnimator.ofFloat(
                        findViewById<AudioWaveView>(ViewIds.waveAudioPreview),
                        "progress",
                        0f,
                        100f
                    )
                animator?.duration = AudioController.getDuration().toLong()
                animator?.interpolator = LinearInterpolator()
            }
        } catch (e: IOException) {
            // Reading or preparing failed: the preview closes with false.
            e.printStackTrace()
            hideAudioPreview(false)
        }
    }


    /**
     * Applies menu state from the presenter: mute against unmute, option1 shown only when the
     * option is enabled, and the call items by icon mode. Runs on the UI thread and does nothing
     * before the menu exists.
     */
    override fun updateCallMenuIcons(
        muted: Boolean,
        optionEnabled: Boolean,
        statusIcon: NotificationIconMode
    ) {


        runOnUiThread {


            if (muted) {
                optionsMenu?.findItem(R.id.mute_item)?.isVisible = false
                optionsMenu?.findItem(R.id.unmute_item)?.isVisible = true
            } else {
                optionsMenu?.findItem(R.id.mute_item)?.isVisible = true
                optionsMenu?.findItem(R.id.unmute_item)?.isVisible = false
            }

            if (optionEnabled) {
                optionsMenu?.findItem(R.id.option1)?.isVisible = true
                optionsMenu?.findItem(R.id.option2)?.isVisible = false
            } else {
                optionsMenu?.findItem(R.id.option2)?.isVisible = false
                optionsMenu?.findItem(R.id.option1)?.isVisible = false
            }

            when (statusIcon) {
                NotificationIconMode.DISABLE_ICON -> {

                    optionsMenu?.findItem(R.id.voice_call)?.isVisible = true
                    optionsMenu?.findItem(R.id.video_call)?.isVisible = true

                    optionsMenu?.findItem(R.id.voice_call)?.isEnabled = false
                    optionsMenu?.findItem(R.id.video_call)?.isEnabled = false

                    // getItem uses menu positions, so this tints whatever items sit at positions 2
                    // and 3; mutate keeps the grey tint from reaching other users of the same
                    // drawable.
                    optionsMenu?.getItem(2)?.icon.apply {
                        this?.mutate()
                        this?.setColorFilter(
                            resources.getColor(R.color.gainsboro),
                            PorterDuff.Mode.SRC_IN
                        )
                    }

                    optionsMenu?.getItem(3)?.icon.apply {
                        this?.mutate()
                        this?.setColorFilter(
                            resources.getColor(R.color.gainsboro),
                            PorterDuff.Mode.SRC_IN
                        )
                    }
                }

                NotificationIconMode.ENABLE_ICON -> {

                    optionsMenu?.findItem(R.id.voice_call)?.isVisible = true
                    optionsMenu?.findItem(R.id.video_call)?.isVisible = true

                    optionsMenu?.findItem(R.id.voice_call)?.isEnabled = true
                    optionsMenu?.findItem(R.id.video_call)?.isEnabled = true
                }

                // Hidden call items keep their enabled state as it was.
                NotificationIconMode.HIDE_ICON -> {
                    optionsMenu?.findItem(R.id.voice_call)?.isVisible = false
                    optionsMenu?.findItem(R.id.video_call)?.isVisible = false
                }

                else -> {
                }
            }


        }


    }

    /**
     * Delete confirmation. With showDeleteFor a checkbox labelled with the nick is offered, and
     * its state reaches the positive button through a shared BooleanRef; yes calls
     * sendReadReceipts with it, false when unchecked or absent. No clears pending messages only
     * when cancelOnNo; back or outside finishes the action mode.
     */
    override fun showTitle(nick: String, showDeleteFor: Boolean, cancelOnNo: Boolean) {
        val deleteFor = Ref.BooleanRef()
        deleteFor.element = false

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ChatMessage)
        if (showDeleteFor) {
            val deleteText = ApplicationSingleton.instance.getString(
                R.string.ChatDeleteFor
            )
            builder.setMultiChoiceItems(
                arrayOf<CharSequence>(String.format(deleteText, nick)),
                null,
                MultiChoiceListener(deleteFor)
            )
        } else {
            builder.setMessage(R.string.ChatTitleSureToDeleteMessage)
        }
        builder.setPositiveButton(android.R.string.yes) { dialogInterface: DialogInterface, i: Int ->
            presenter.sendReadReceipts(deleteFor.element)
        }
        builder.setNegativeButton(
            android.R.string.no,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    if (cancelOnNo) presenter.clearPendingMessages()
                }
            })

        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface) {
                actionMode?.finish()
            }
        })

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Writes the checkbox state into the BooleanRef that the positive button reads.
     */
    private inner class MultiChoiceListener internal constructor(deleteFor: Ref.BooleanRef) :
        DialogInterface.OnMultiChoiceClickListener {
        private val deleteFor: Ref.BooleanRef

        init {
            this.deleteFor = deleteFor
        }

        override fun onClick(dialogInterface: DialogInterface, i: Int, b: Boolean) {
            this.deleteFor.element = b
        }
    }


    /**
     * The action mode title shows the count; with no mode open nothing changes.
     */
    override fun setUnreadCount(count: Int) {
        actionMode?.title = count.toString()
    }

    override fun showDialog(localPath: String, key: String) {
        PdfViewerActivity.start(this, localPath, key)
    }

    /**
     * Reply panel colours for outgoing versus incoming messages.
     */
    override fun setLoading(outgoing: Boolean) {
        if (outgoing) {
            bubbleView?.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.color_reply_outgoing_message
                )
            )
            nicknameView?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.color_reply_outgoing_message
                )
            )

        } else {
            bubbleView?.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.color_reply_incoming_message
                )
            )
            nicknameView?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.color_reply_incoming_message
                )
            )
        }
    }

    /**
     * Same as previewFile but with the Word MIME type.
     */
    override fun showFile(doc: File) {
        val uri = FileProvider.getUriForFile(
            this,
            "com.rallavik.messenger.fileprovider",
            doc
        )

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/msword")
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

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


    /**
     * x is the vertical drag offset, negative upward. With cancelThreshold2 112, x -120 locks the
     * recording and snaps the card back; x -50 moves the card 50 px up and the lock hint 25 px,
     * half as far.
     */
    private fun moveLockLayout(x: Float) {
        if (x < -cancelThreshold2) {
            markRecordingLocked()
            findViewById<View>(ViewIds.imageViewAudio)?.translationY = 0.0f
            return
        }

        // The lock hint may have been hidden by updateSlidePosition during a sideways slide.
        if (findViewById<View>(ViewIds.layoutLock)?.visibility != View.VISIBLE) {
            findViewById<View>(ViewIds.layoutLock)?.makeVisible()
        }

        findViewById<View>(ViewIds.imageViewAudio)?.translationY = x
        findViewById<View>(ViewIds.layoutLock)?.translationY = x / 2
        findViewById<View>(ViewIds.imageViewAudio)?.translationX = 0.0f
    }

    /**
     * Opens the player on the attachment's local path and key.
     */
    override fun showFullScreenVideo(message: ChatMessage, gifVideo: Boolean) {

        message.getAttachment {
            it?.let { it1 ->
                PlayerActivity.start(
                    this,
                    it1.localPath,
                    it1.key,
                    false,
                    false
                )
            }
        }
    }


    override fun showSuggestions(currentChatId: String, messagesIds: ArrayList<String>) {
        ForwardSelectionActivity.start(this, currentChatId, messagesIds)
    }


    /**
     * Both values are seconds. For 1012 and 1000 the difference is 12, more than 10, so false;
     * 1005 and 1000 give true.
     */
    private fun isWithinTimeTolerance(chatId: Long, timestamp: Long): Boolean {
        return Math.abs(chatId - timestamp) <= callStartTime
    }

    /**
     * Fills the reply panel's name and text.
     */
    override fun showAlert(message: String, user: String) {
        nicknameView?.text = user
        subtitleView?.text = message
    }


    /**
     * Disabling a ViewGroup does not disable its children, so each child is visited depth-first.
     */
    private fun setViewEnabledRecursive(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            val viewGroup = view
            val childCount = viewGroup.childCount
            for (i in 0 until childCount) {
                val childView = viewGroup.getChildAt(i)
                setViewEnabledRecursive(childView, enabled)
            }
        }
    }


    override fun removeMessage(message: ChatMessage) {
        val intent = Intent(this, ReadAndGoActivity::class.java)
        intent.putExtra("messageId", message.id)
        startActivity(intent) }


    /**
     * Opens the album picker for up to 16 items, videos included. Images are sent as multimedia;
     * videos below maxAttachmentSize are sent and the compressor service started, larger ones show
     * a toast. The FAB, badge and scroll resets run after every item, inside the loop.
     */
    override fun setStatus(status: String, b: Boolean) {
        val builder = GalleryBuilder(this)
        builder.setTitle(status)
        builder.setShowVideos(true)
        builder.setType(1)
        builder.setMaxSelection(16)
        builder.setEnableWatermark(b)
        builder.setListener(object : GalleryListener {
            override fun onFilesSelected(fileSelected: ArrayList<MediaItem>) {
                for (i in 0 until fileSelected.size) {
                    if (fileSelected[i].title == "image") {
                        presenter.sendMultimedia(fileSelected[i])
                    } else if (fileSelected[i].title == "video") {
                        val file = File(fileSelected[i].path)
                        // A video is sent only if its length in bytes is below maxAttachmentSize.
                        // Otherwise a size warning is shown.
                        if (file.length() < maxAttachmentSize) {
                            presenter.sendVideo(file, fileSelected[i].isChecked)
                            JobSchedulerHelper.startVideoCompressorService(this@ChatActivity)
                        } else {
                            val msg =
                                getString(R.string.video_max_size)
                            showToast2(msg)
                        }
                    }


                    startRecording()
                    hideSearch()


                    hideAttachments()
                }
            }
        })
        builder.openAlbums()
    }


    // An audio message is the reply target: the preview shows the microphone instead of a picture.
    override fun showReplyAudio(path: String) {
        replyImage.makeVisible()
        replyImage.setImageResource(R.drawable.microphone)
    }

    override fun showGroupMessageInfo(message: ChatMessage) {
        MessageInfoActivity.launch(this, message.id)
    }

    override fun showDialogMessageInfo(message: ChatMessage) {
        MessageInfoActivity.launch(this, message.id)
    }

    // Fetches the attachment of the message; progress is posted as OnMediaProgress for the adapter.
    override fun startMediaDownload(message: ChatMessage, attachment: Attachment) {
        // Runs on the media queue; each progress update is posted as OnMediaProgress and comes
        // back through updateProgress to the adapter.
        ChatUtils.getMediaQueue().execute {
            MediaDownloader.getInstance().downloadMedia(message.id, message.messageType, attachment.filename) { progress: Int, messageId: String ->
                EventBus.getDefault().post(OnMediaProgress(progress, message.dialogId, messageId))
            }
        }
    }

    // Sends the stored attachment file again (the upload of this message failed or was cancelled).
    override fun openAttachment(message: ChatMessage, attachment: Attachment) {
        val file = File(attachment.localPath)
        // A missing local file uploads nothing.
        if (file.exists()) {
            UploadManager.getInstance().upload(message.id, file, MessageSender.getInstance())
        }
    }

    /**
     * Updates the row's playback state and releases the player.
     */
    override fun showMessage(message: ChatMessage) {
        adapter.updateMessagePlayback(message)
        AudioController.release()
    }

    override fun showMessages(messages: ArrayList<MessageViewModel>, added: Boolean, positionInserted: Int) {
        Logger.debug("show messageui")
        // Replaces the adapter's list on the main thread.
        Handler(Looper.getMainLooper()).post({ adapter.setMessages(messages) })
    }


    override fun openSelfDestruction(remoteJid: JidRallavik) {
        SelfDestructionActivity.start(this, remoteJid)
    }

    /**
     * Adding a single message is posted to the main thread.
     */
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

    /**
     * x is the horizontal offset, negative when moving left. With lockThreshold 100, x -110
     * cancels and snaps card and hint back; x -40 moves both 40 px left. The lock hint shows while
     * the slide is shorter than half the microphone's width, e.g. under 24 px for a 48 px icon.
     */
    private fun updateSlidePosition(x: Float) {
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
            if (abs(x) < imageViewMic.width / 2) {
                if (layoutLock?.visibility != View.VISIBLE) layoutLock?.makeVisible()
            } else {
                if (layoutLock?.visibility != View.GONE) layoutLock?.visibility = View.GONE
            }
        }
    }

    /**
     * With density fixed at 1 the result is ceil(value): 80.2 gives 81.
     */
    private fun ceilToPixels(value: Float): Int {
        val density = 1f
        return ceil(density * value).toInt()
    }

    override fun onReplyClicked(
        position: Int,
        message: ChatMessage
    ) {
        // Scrolls to the item above the reply target and highlights the target after the scroll is
        // laid out.
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages)!!.scrollToPosition(position - 1)
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages)!!.post(Runnable { adapter.highlightItem(position) })
    }

    /**
     * Shows the decoded image in the reply panel with a cross-fade, a transparent placeholder and
     * noimage on error.
     */
    override fun showBitmap(decodedBitmap: Bitmap) {
        replyImage.makeVisible()
        Glide.with(this)
            .load(decodedBitmap)
            .apply(
                RequestOptions()
                    .placeholder(
                        ColorDrawable(
                            ContextCompat.getColor(
                                replyImage.context,
                                R.color.transparent_name_album_multimedia
                            )
                        )
                    )
                    .error(R.drawable.noimage)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(replyImage)
    }

    /**
     * Rebuilds the action mode menu from the flags each time; the title shows the count only when
     * it is above 0. Nothing happens without an open mode.
     */
    override fun updateToolbar(enableForward: Boolean, enableInfo: Boolean, enableDelete: Boolean, selectedCount: Int) {
        val menu: Menu? = actionMode?.menu
        if (menu != null) {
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
            if (selectedCount > 0) {
                actionMode?.title = selectedCount.toString()
            }
        }
    }

    override fun showError(localPath: String) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun kickMessage(kickMessage: KickMessage) {
    }

    // Looks up a view by id, caching the result for later calls.
    fun findCachedViewById(id: Int): View? {
        // A null lookup is stored as null and so is tried again on the next call; found views stay
        // cached for the activity's lifetime.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Notification level picker with three choices, with option preselected. Each tap sets the
     * chosen index, 0 to 2, on the presenter at once; Done only closes the dialog.
     */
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
                when (which) {
                    0 -> option = 0
                    1 -> option = 1
                    2 -> option = 2
                }
                presenter.setNotificationLevel(option)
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

    /**
     * Same as previewFile but with the PowerPoint MIME type.
     */
    override fun sendFile(document: File) {
        val uri = FileProvider.getUriForFile(
            this,
            "com.rallavik.messenger.fileprovider",
            document
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.ms-powerpoint")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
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

    /**
     * Calls need CAMERA and RECORD_AUDIO for voice and video alike; a grant opens the outgoing
     * call screen, a refusal by the system opens settings and finishes this screen.
     */
    override fun openChat(rallavikChat: RallavikChat, isVideo: Boolean) {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        val ph = PermissionHelper(this, permissions)
        ph.requestPermissions(object : PermissionHelper.PermissionCallback {

            override fun onGranted() {
                VoiceCallOutgoingActivity.start(this@ChatActivity, rallavikChat, isVideo)
            }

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

    /**
     * Applies the call button state on the UI thread.
     */
    override fun setChatState(enabled: Boolean, currentCall: RallavikChat, isVideo: Boolean) {
        runOnUiThread(CallButtonUpdater(this, enabled, isVideo, currentCall))
    }


    /**
     * Single exit point of the recording gesture. It always resets the gesture state, animates the
     * audio card back to normal scale and position and hides the slide and lock hints. While
     * isCanceled is set it stops there. Otherwise LOCKED keeps recording and shows the stop
     * button, CANCELED discards, and LOCK_DONE and RELEASED stop the recording and open the
     * preview.
     */
    fun updateRecordingState(lockStatus: LockStatus) {

        isLocked = true
        cancelThreshold = 0F
        dragStartY = 0F
        touchStartX = 0F
        touchStartY = 0F
        lockState = LockState.NONE

        // Scale back to 1 undoes the doubling from startRecordingUi.
        findViewById<CardView>(ViewIds.imageViewAudio)?.animate()?.scaleX(1F)?.scaleY(1F)
            ?.translationX(0F)?.translationY(0F)?.setDuration(100)
            ?.setInterpolator(LinearInterpolator())?.start()

        findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.translationX = 0F

        findViewById<LinearLayout>(ViewIds.layoutSlideCancel)?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.layoutLock)?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.layoutLock)?.translationY = 0F
        findViewById<ImageView>(ViewIds.imageViewLockArrow)?.clearAnimation()
        findViewById<ImageView>(ViewIds.imageViewLock)?.clearAnimation()

        if (isCanceled) return

        when (lockStatus) {
            LockStatus.STATUS_LOCKED -> {
                findViewById<CardView>(ViewIds.imageViewStop)?.makeVisible()
                findViewById<LinearLayout>(ViewIds.form)!!.makeInvisible()
                findViewById<LinearLayout>(ViewIds.container_form)!!.makeInvisible()
                findViewById<TextView>(ViewIds.cancelAudioRecording)?.makeVisible()
            }

            // Timer stopped, bin animation played and the presenter told the recording was closed
            // with false.
            LockStatus.STATUS_CANCELED -> {
                findViewById<TextView>(ViewIds.timeText)?.clearAnimation()
                findViewById<TextView>(ViewIds.timeText)?.makeInvisible()
                findViewById<TextView>(ViewIds.cancelAudioRecording)?.makeInvisible()
                findViewById<ImageView>(ViewIds.imageViewMic)?.makeInvisible()
                findViewById<CardView>(ViewIds.imageViewStop)?.visibility = View.GONE

                recordingTimerTask?.cancel()
                recordingTimer?.cancel()
                lockPasscode()
                presenter.onOverlayClosed(false)
                isRecording2 = false
            }

            // Form restored, timer stopped and AudioController stopped; an existing file goes to
            // playAudioPreview. A RuntimeException from stopping deletes the file and no preview
            // opens.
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
                recordingTimer?.cancel()

                isRecording2 = false
                try {
                    AudioController.stopRecording()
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


    companion object {
        private var isOpen: Boolean = false

        /**
         * Shared by all instances; when true, onSensorChanged ignores proximity readings. It is
         * never changed in this class.
         */
        private var proximityDisabled: Boolean = false
        /**
         * REQ_ACCESS_CAMERA and REQ_CAPTURE_VIDEO equal the literal codes 16 and 17 that the
         * camera and video paths request with.
         */
        const val REQ_RECORD_AUDIO = 100
        const val REQ_ACCESS_CAMERA = 16
        const val REQ_CAPTURE_VIDEO = 17
        /**
         * Key for the chat in intents and saved state; its value is the "jid" also written
         * literally in onCreate and start.
         */
        private const val EXTRA_JID = "jid"

        /**
         * The chat is passed under the extra key "jid". Whatever reads the intent must use that
         * same key. putExtra only accepts the object because RallavikChat is Parcelable or
         * Serializable.
         */
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            intent.putExtra("jid", rallavikChat)
            // With CLEAR_TOP, activities above an existing ChatActivity in the task are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }
}
