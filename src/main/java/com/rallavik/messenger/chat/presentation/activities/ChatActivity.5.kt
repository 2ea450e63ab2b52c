package com.rallavik.messenger.chat.presentation.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.eventbus.GroupPermissionsChanged
import com.rallavik.messenger.swipe.SwipeController
import com.rallavik.messenger.swipe.SwipeControllerActions
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.ui.components.EndlessRecyclerViewScrollListener
import com.rallavik.messenger.utils.FileUtils
import com.rallavik.messenger.utils.StreamUtils
import com.orhanobut.logger.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity(), SensorEventListener, OutGoingMessageCallback, ChatView,
        MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
        AttachmentsBottomSheetFragment.BottomSheetListener,
        MessageListAdapter.MessageItemListener {

    private var audioManager: AudioManager? = null

    private var optionsMenu: Menu? = null

    private var audioFile: File? = null
    private var videoFile: File? = null
    private var photoFile: File? = null
    private lateinit var mPresenter : ChatPresenter

    private var actionMode: ActionMode? = null

    //reply views
    private var nicknameView: TextView? = null
    private var subtitleView: TextView? = null
    private var inputLayout: ConstraintLayout? = null
    private var bubbleView: View? = null
    private var avatarView: ImageView? = null
    private var handler: Handler? = null
    private var density: Float = 0.toFloat()
    private lateinit var replyImage: ImageView

    // sensors
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null

    private var audioRecorderView : EndlessRecyclerViewScrollListener? = null
    private var isRecording2 : Boolean = false

    enum class LockState {
        CANCELING, LOCKING, NONE
    }

    enum class LockStatus {
        STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED
    }

    companion object {

        /**
         * CLEAR_TOP finishes any activities above an existing ChatActivity in the task instead of
         * stacking a second chat on top.
         */
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            intent.putExtra("jid", rallavikChat)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // The soft keyboard stays hidden when the chat opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        refreshSession()
        setupToolbar()
        ApplicationSingleton.onChatOpened()
        findViewById<ImageButton>(ViewIds.sendMessageButton).setOnClickListener(emojiClickListener)
        findViewById<LinearLayout>(ViewIds.toolbar_content).setOnClickListener(onToggleClick)
        findViewById<ImageButton>(ViewIds.cameraButton).setOnClickListener(cameraClickListener)
        findViewById<ImageButton>(ViewIds.moreButton).setOnClickListener(galleryClickListener)
        findViewById<ImageButton>(ViewIds.attachmentsButton).setOnClickListener(attachmentsClickListener)
        findViewById<EditText>(ViewIds.messageEditText).addTextChangedListener(messageTextWatcher)
        findViewById<FloatingActionButton>(ViewIds.down_fab).setOnClickListener(attachClickListener)

        // The "jid" extra written by start() is required here; if it is missing, the cast throws.
        chat = intent.extras?.getParcelable<RallavikChat>("jid") as RallavikChat
        Logger.d("ChatActivity onCreateL: $chat")
        //reply view setup
        nicknameView = findViewById(R.id.usernamereply)
        subtitleView = findViewById(R.id.messagereply)
        inputLayout = findViewById(R.id.frameLayoutreply)
        avatarView = findViewById(R.id.closereply)
        bubbleView = findViewById<View>(R.id.viewpanel)
        replyImage = findViewById(R.id.image_reply)
        if (savedInstanceState != null) {
            // Saved state wins over the intent extra. The restored video and photo paths let a
            // camera result still find its target file after the activity is recreated.
            chat = savedInstanceState.getParcelable<RallavikChat>("jid") as RallavikChat
            val path = savedInstanceState.getString("current_video_file_path")
            if (path != null) videoFile = File(path)
            val photoFilePath = savedInstanceState.getString("current_photo_file_path")
            if (photoFilePath != null) photoFile = File(photoFilePath)

        }

        chat?.let {
            ChatPresenter(it, ChatManager.getInstance(), this)
        }
        // Stable ids let RecyclerView keep each row's view across data changes. They require
        // getItemId to be unique per message.
        adapter.setHasStableIds(true)
        sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val newBackground = ApplicationSingleton.getWallpaper()
        val decorView = window.decorView
        decorView.rootView
        window.setBackgroundDrawable(newBackground)

        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerChatMessages)
        recyclerView!!.adapter = adapter

        val linearLayoutManager = LinearLayoutManager(this)
        // This must use the same layout manager that is set on the list below, or its position
        // counts will not match. Reaching the end loads older messages.
        audioRecorderView = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                mPresenter.loadOlderMessages()
                Logger.d("load more; page = $page total items =  $totalItemsCount ")
            }
        }
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.let {
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.itemAnimator = ReusingItemAnimator()
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.layoutManager = linearLayoutManager
            // With splitting off, a multi-touch gesture is not divided between two rows at once.
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.setMotionEventSplittingEnabled(false)
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages)?.setHasFixedSize(true)

            // This fires only when the scroll state changes, such as idle, dragging or settling,
            // not on every scrolled pixel. The presenter gets a snapshot of visible and total item
            // counts.
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                    mPresenter.onScrollChanged(visibleItemCount, totalItemCount, firstVisibleItemPosition, lastVisibleItemPosition)
                }
            })
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages).addOnScrollListener(audioRecorderView as EndlessRecyclerViewScrollListener)
            // A row swiped through ItemTouchHelper reports its adapter position, and the keyboard
            // is hidden after the presenter is told.
            val swipeController = SwipeController(object : SwipeControllerActions {
                override fun onSwiped(i: Int) {
                    mPresenter.showMessageProgress(adapter.getItem(i))
                    FileUtils.hideKeyboard(findViewById<EditText>(ViewIds.messageEditText))
                }
            })
            val itemTouchHelper = ItemTouchHelper(swipeController)
            itemTouchHelper.attachToRecyclerView(findViewById(ViewIds.recyclerChatMessages))
        }

        // Tapping this view drops the current reply target.
        if (avatarView != null) {
            avatarView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mPresenter.clearReplyTarget()
                }
            })
        }
        // This is the number of pixels per dp. For example, it is 3.0 on a 480 dpi screen, since
        // 480 / 160 = 3.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)


        findViewById<CardView>(ViewIds.imageViewAudio).setOnTouchListener(audioTouchListener)
        findViewById<CardView>(ViewIds.imageViewAudio).setOnClickListener(audioClickListener)
        findViewById<CardView>(ViewIds.imageViewStop)?.setOnClickListener(cancelClickListener)

    }

    /**
     * MAIN mode delivers this event on the main thread, so the presenter is called there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteMessages(deleteMessages: DeleteMessages) {
        mPresenter.onMessagesDeleted(deleteMessages)
    }

    private var chat: RallavikChat? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupPermissionsChanged(e: GroupPermissionsChanged) {
        mPresenter.reloadChat()
    }

    override fun hideRootLayout() {
        // The view change is posted to the UI thread whichever thread calls this. Visibility is
        // set to GONE before the slide-down animation starts.
        runOnUiThread{
            val slideDown = AnimationUtils.loadAnimation(this@ChatActivity,
                    R.anim.slide_down)

            getRootLayout()?.visibility = View.GONE
            getRootLayout()?.startAnimation(slideDown)
        }

    }


    override fun onSelfDestructClick() {
        mPresenter.showContactInfo()

    }

    override fun onNotificationClick() {
        mPresenter.showNotificationSettings()
    }

    override fun onMultimediaClick() {
        mPresenter.showChatDetails()
    }

    override fun showAttachments() {
        // This keeps the screen on while audio recording runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            mPresenter.stopSelfDestructTimer()
            Logger.d("start recording audio")
            audioFile = FileUtils.createAudioFile()
            audioFile?.let {
                AudioController.startRecording(it)
                // The flag is set only after startRecording returns. If file creation or recording
                // throws, it stays unchanged and the error is only printed.
                isRecording2 = true
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun hideAttachments() {
        // The scroll to the last item waits 201 ms so the layout can settle first.
        findViewById<RecyclerView>(ViewIds.recyclerChatMessages).postDelayed({
            findViewById<RecyclerView>(ViewIds.recyclerChatMessages).layoutManager?.scrollToPosition(adapter.itemCount - 1)

        }, 201)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        registerEventBus()
        mPresenter.onActivityResult(requestCode, resultCode, data)
        // Request 80 is the photo capture. On success the file is sent as "image"; on cancel the
        // file created for the capture is deleted so no empty file is left behind.
        if (requestCode == 80 && resultCode == Activity.RESULT_OK) {
            photoFile?.absolutePath?.let { mPresenter.sendImage(it, "image") }
        } else if (requestCode == 80 && resultCode == Activity.RESULT_CANCELED) {
            if (photoFile != null) photoFile!!.delete()
        }
        // Request 2 is the video capture. It goes through the same sendImage call, tagged "video",
        // and a cancelled capture also deletes its file.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            videoFile?.absolutePath?.let { mPresenter.sendImage(it, "video") }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            if (videoFile != null)
                videoFile!!.delete()
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val place = data.getParcelableExtra<Place>("place")
                mPresenter.sendLocation(place)
            }
            startRecording()
            hideSearch()

        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            if (data != null) {
                val contact = data.data
                if (contact != null) {
                    val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME)
                    val cursor = contentResolver.query(contact, projection, null, null, null)
                    if (cursor != null) {
                        // Only the first row of the picked contact is read. The cursor is closed
                        // before the presenter is called.
                        cursor.moveToFirst()
                        val numberColumnName = ContactsContract.CommonDataKinds.Phone.NUMBER
                        val nameColumnName = ContactsContract.Contacts.DISPLAY_NAME
                        val numberColumnIndex = cursor.getColumnIndex(numberColumnName)
                        val nameColumnIndex = cursor.getColumnIndex(nameColumnName)

                        val number = cursor.getString(numberColumnIndex)
                        val name = cursor.getString(nameColumnIndex)
                        cursor.close()
                        Logger.d("Contact selected: name = [$name], phone = [$number]")
                        mPresenter.sendContactCard(name, number)
                        startRecording()
                        hideSearch()
                    }
                }
            }
        } else if (requestCode == 7 && data?.data != null && resultCode == RESULT_OK) {
            data.data?.let { uri ->
                runOnUiThread {
                    val fileName: String = FileUtils.getFileName(this@ChatActivity, uri)
                    val extension = FileUtils.getExtension(fileName)
                    // A document passes if its extension or its URI path matches any of pdf, xlsx,
                    // doc, docx, ppt or pptx; any other file gets the toast and nothing is sent.
                    // The path test is a substring match, so "report.pdf" passes, and so does any
                    // URI whose path contains "doc", such as one with "document" in it.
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
                    val mime: String = FileUtils.getMimeType(this@ChatActivity, uri)
                    val inputStream: InputStream? = this@ChatActivity.contentResolver.openInputStream(uri)
                    // The temp file keeps the source extension, and the content is copied into it
                    // before sendFile runs.
                    val file = FileUtils.createTempFile(".$extension")
                    StreamUtils.copyStream(inputStream!!, file)
                    Thread.sleep(200)
                    mPresenter.sendFile(file, fileName, mime)
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        optionsMenu = menu
        return true
    }

}
