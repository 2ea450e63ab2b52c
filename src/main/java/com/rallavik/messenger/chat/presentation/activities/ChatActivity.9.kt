package com.rallavik.messenger.chat.presentation.activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.gallery.picker.builder.GalleryBuilder
import app.media.model.MediaItem
import app.gallery.picker.ui.listener.GalleryListener
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.privacy.ReadAndGoActivity
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.PlayerActivity
import com.rallavik.messenger.utils.FileUtils
import com.rallavik.messenger.utils.JobSchedulerHelper
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.utils.NotificationIconMode
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : BaseActivity(), SensorEventListener, OutGoingMessageCallback,
    ChatView, MessageListAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener, AttachmentsBottomSheetFragment.BottomSheetListener {

    private var bubbleView: View? = null

    private var isRecording: Boolean = false

    private var cancelThreshold2 = 0f



    private var isRecordingLocked: Boolean = false

    private var videoFile: File? = null


    private var lastTouchX = 0f

    private var chat: RallavikChat? = null


    private var isKeyboardVisible = false


    private var playbackThread: Thread? = null


    private var actionMode: ActionMode? = null



    private var isRecording2 = false

    private var recordStartTime = 0L


    private var sensorManager: SensorManager? = null

    private var audioManager: AudioManager? = null

    private var proximityValue = 0f

    private var isProximityNear = false


    private var nicknameView: TextView? = null

    private var subtitleView: TextView? = null

    private val permissions: Array<String>


    private val callStartTime: Long


    companion object Launcher {
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            // With CLEAR_TOP, an existing ChatActivity in the task is brought forward and the
            // activities above it are closed.
            intent.putExtra("jid", rallavikChat)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

    override fun previewFile(tempFile: File) {
        val uri = FileProvider.getUriForFile(
            this,
            "com.rallavik.messenger.fileprovider",
            tempFile
        )

        val intent = Intent(Intent.ACTION_VIEW)
        // setFlags replaces every flag already set, so the read grant has to be added after it or
        // it would be lost.
        intent.setDataAndType(uri, "application/vnd.ms-excel")
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Without this grant, the viewing app cannot open the content URI from the FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // If no installed app handles the type, a toast is shown instead of a crash.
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
        GroupChatDetailActivity.launcher.start(this, rallavikChat.remoteJid.asString())
    }

    private fun playAudioPreview(file: File) {
        try {

            showAudioPreview()
            waveAudioPreview.setTouchable(false)

            // The player must be prepared first, because AudioController.duration is read below to
            // choose a branch and to time the animator.
            AudioController.preparePlayer(file)
            waveAudioPreview.setRawData(FileUtils.readFileBytes(file.path))


            // Clips shorter than one second are discarded unless selfDestruction is 604801. That
            // value has its own branch below, which hides the preview with true instead of
            // deleting the file.
            if (AudioController.duration < 1000 && chat!!.selfDestruction != 604801) {
                // If the file is already gone, nothing is deleted and the preview stays as it is.
                if (file.exists()) {
                    file.delete()
                    hideRecordingPreview(false)
                }

            } else if (chat!!.selfDestruction == 604801) {
                hideRecordingPreview(true)

            } else {
                showAudioPreview()
            }

            imageViewPlayAudioPreview?.setOnClickListener {
                if (!AudioController.isPlaying) {
                    startAudioPreview()
                } else {
                    stopAudio()
                }
            }

            sendMessageButtonAudio?.setOnClickListener {

                sendAudioPreview(true)
            }

            imageViewDeletedAudioPreview?.setOnClickListener {

                sendAudioPreview(false)
            }

            // Set up the waveform progress animator on the main thread
            Handler(Looper.getMainLooper()).post {
                blinkAnimator =
                    ObjectAnimator.ofFloat(
                        waveAudioPreview,
                        "progress",
                        0f,
                        100f
                    )
                blinkAnimator?.duration = AudioController.duration.toLong()
                blinkAnimator?.interpolator = LinearInterpolator()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    override fun updateCallMenuIcons(
        muted: Boolean,
        optionEnabled: Boolean,
        statusIcon: NotificationIconMode
    ) {


        // Menu items are changed only on the UI thread, because this may be called from other
        // threads.
        runOnUiThread {


            if (muted) {
                optionsMenu?.findItem(R.id.mute_item)?.isVisible = false
                optionsMenu?.findItem(R.id.unmute_item)?.isVisible = true
            } else {
                optionsMenu?.findItem(R.id.mute_item)?.isVisible = true
                optionsMenu?.findItem(R.id.unmute_item)?.isVisible = false
            }

            // option2 ends up hidden in both branches; only option1 depends on optionEnabled.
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

                    // Icons are picked by their menu position, so reordering the menu changes
                    // which icons get greyed. mutate() keeps the tint from reaching other users of
                    // the same drawable.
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

                // No color filter is cleared here, so an icon greyed earlier keeps its tint.
                NotificationIconMode.ENABLE_ICON -> {

                    optionsMenu?.findItem(R.id.voice_call)?.isVisible = true
                    optionsMenu?.findItem(R.id.video_call)?.isVisible = true

                    optionsMenu?.findItem(R.id.voice_call)?.isEnabled = true
                    optionsMenu?.findItem(R.id.video_call)?.isEnabled = true
                }

                NotificationIconMode.HIDE_ICON -> {
                    optionsMenu?.findItem(R.id.voice_call)?.isVisible = false
                    optionsMenu?.findItem(R.id.video_call)?.isVisible = false
                }

                else -> {
                }
            }


        }


    }

    override fun showTitle(nick: String, showDeleteFor: Boolean, cancelOnNo: Boolean) {
        // The holder is shared by the checkbox listener and the Yes button. It starts false, so
        // confirming without ticking the box passes false.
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
        // deleteFor is read when Yes is clicked, so it holds the last checkbox state.
        builder.setPositiveButton(android.R.string.yes) { dialogInterface: DialogInterface, i: Int ->
            presenter.sendReadReceipts(deleteFor.element)
        }
        builder.setNegativeButton(
            android.R.string.no,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    // The selection is kept unless cancelOnNo is set.
                    if (cancelOnNo) presenter.cancelDeleteSelection()
                }
            })

        // Back or an outside touch cancels the dialog and ends the action mode. The No button does
        // not do this.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface) {
                actionMode?.finish()
            }
        })

        val alertDialog = builder.create()
        alertDialog.show()
    }

    // Stores the single checkbox's state in the shared holder; the item index is ignored.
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


    override fun setUnreadCount(count: Int) {
        actionMode?.title = count.toString()
    }

    override fun showDialog(localPath: String, key: String) {
        PdfViewerActivity.launcher.open(this, localPath, key)
    }

    override fun setLoading(outgoing: Boolean) {
        if (outgoing) {
            // The bubble tint and the nickname color always use the same color resource.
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

    override fun showFile(doc: File) {
        val uri = FileProvider.getUriForFile(
            this,
            "com.rallavik.messenger.fileprovider",
            doc
        )

        val intent = Intent(Intent.ACTION_VIEW)
        // The MIME type is fixed here no matter which file is passed.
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

    enum class LockState {
        CANCELING, LOCKING, NONE
    }

    enum class LockStatus {
        STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED
    }

    private fun moveLockLayout(x: Float) {
        // Dragging past -cancelThreshold2 locks the recording and snaps the mic back to its
        // resting position.
        if (x < -cancelThreshold2) {
            markRecordingLocked()
            imageViewAudio?.translationY = 0.0f
            return
        }

        if (layoutLock?.visibility != View.VISIBLE) {
            layoutLock?.makeVisible()
        }

        // The lock layout follows at half the drag distance. For example, x = -40 moves the mic by
        // -40 and the lock by -20.
        imageViewAudio?.translationY = x
        layoutLock?.translationY = x / 2
        imageViewAudio?.translationX = 0.0f
    }

    override fun showFullScreenVideo(message: ChatMessage, gifVideo: Boolean) {

        message.getAttachment {
            // When there is no attachment, the player is not opened.
            it?.let { it1 ->
                PlayerActivity.launcher.openPlayer(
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
        ForwardSelectionActivity.launcher.start(this, currentChatId, messagesIds)
    }


    private fun isWithinTimeTolerance(chatId: Long, timestamp: Long): Boolean {
        // True when the two values differ by at most callStartTime in either direction. For
        // example, 1000 and 1300 differ by 300.
        return Math.abs(chatId - timestamp) <= callStartTime
    }

    override fun showAlert(message: String, user: String) {
        nicknameView?.text = user
        subtitleView?.text = message
    }


    // Walks depth-first, so the view and every descendant get the same enabled state.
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


    override fun setStatus(status: String, b: Boolean) {
        val builder = GalleryBuilder(this)
        builder.setTitle(status)
        builder.setShowVideos(true)
        builder.setType(1)
        // The picker lets the user choose up to 16 items.
        builder.setMaxSelection(16)
        builder.setEnableWatermark(b)
        builder.setListener(object : GalleryListener {
            override fun onSelected(fileSelected: ArrayList<MediaItem>) {
                // Items titled neither "image" nor "video" are skipped.
                for (i in 0 until fileSelected.size) {
                    if (fileSelected[i].title == "image") {
                        presenter.sendGalleryItem(fileSelected[i])
                    } else if (fileSelected[i].title == "video") {
                        val file = File(fileSelected[i].path)
                        // A video is sent only if its length in bytes is below conversationId.
                        // Otherwise a size warning is shown.
                        if (file.length() < conversationId) {
                            presenter.sendVoiceNote(file, fileSelected[0].isChecked)
                            JobSchedulerHelper.startVideoCompressorService(this@ChatActivity)
                        } else {
                            val msg =
                                getString(R.string.video_max_size)
                            showToast2(msg)
                        }
                    }




                    // These calls sit inside the loop, so they run once for each selected item.
                    startRecording()
                    hideSearch()


                    hideAttachments()
                }
            }
        })
        builder.openAlbums()
    }


    override fun showMessage(message: ChatMessage) {
        // The adapter is updated before the shared player is released.
        adapter3.updateMessagePlayback(message)
        AudioController.release()
    }



}
