package com.rallavik.messenger.chat.presentation.activities

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.media.permission.PermissionHelper
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.events.OutGoingMessageCallback
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.chat.presentation.fragments.MultimediaBottomSheetDialogFragment
import com.rallavik.messenger.chat.presentation.presenters.ChatPresenter
import com.rallavik.messenger.chatview.ChatView
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeInvisible
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.utils.CallAudioRouter
import kotlinx.android.synthetic.main.activity_chat.*
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("SpellCheckingInspection")
class ChatActivity :
    BaseActivity(),
    SensorEventListener,
    OutGoingMessageCallback,
    ChatView,
    MessageListAdapter.MessageItemListener,
    MultimediaBottomSheetDialogFragment.MultimediaBottomSheetListener,
    AttachmentsBottomSheetFragment.BottomSheetListener {

    private val permissions: Array<String>

    private val mediaObserver: ChatTouchListener

    private var audioFile: File? = null
    private var photoFile: File? = null
    private var videoFile: File? = null

    private var isRecording: Boolean = false
    private var isRecording2: Boolean = false
    private var isCanceled: Boolean = false
    private var isPaused: Boolean = false
    private var mediaRecorder: PermissionHelper? = null
    private var density: Float = 0F
    private var subtitleView: TextView? = null
    private var avatarView: ImageView? = null
    private var sensorManager: SensorManager? = null
    private var handler: Handler
    private val callStartTime: Long

    private var recordingThread: Thread? = null
    private var recordStartTime: Long = 0
    private var animator: ObjectAnimator? = null
    private lateinit var mPresenter: ChatPresenter



    companion object {
        fun start(activity: Activity, rallavikChat: RallavikChat) {
            val intent = Intent(activity, ChatActivity::class.java)
            intent.apply {
                // The chat travels under the key "jid", and the receiving side has to read that
                // same key.
                putExtra("jid", rallavikChat)
                // If a ChatActivity is already in the task, the activities above it are cleared
                // instead of a second chat being stacked on top.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            activity.startActivity(intent)
        }
    }

    enum class LockState { CANCELING, LOCKING, NONE }
    enum class LockStatus { STATUS_CANCELED, STATUS_LOCKED, STATUS_LOCK_DONE, STATUS_RELEASED }

    // Throws the microphone icon into the bin and restores the input form afterwards.
    private fun lockPasscode() {
        // The mic is made visible and upright before the throw, because the throw rotates it to
        // 180 degrees.
        val imageMic = imageViewMic
        if (imageMic != null) {
            imageMic.makeVisible()
        }

        val imageMic2 = imageViewMic
        if (imageMic2 != null) {
            imageMic2.setRotation(0F)
        }

        // isRecording is set here, before the animation runs. The delayed block below clears the
        // pending state and does not reset this flag.
        isRecording = true
        val audio = imageViewAudio
        if (audio != null) {
            audio.setEnabled(false)
        }
        // The more button is hidden while the animation runs and is shown again by the delayed
        // block.
        val more = moreButton
        more.makeInvisible()

        val form = container_form
        form.makeVisible()


        // This delay starts when the method is called and does not wait for the animation
        // listeners. The mic leg alone takes 500 ms up plus 350 ms back, which is 850 ms, so the
        // delay has to stay longer than that. Otherwise the layout is hidden while the mic is
        // still in flight.
        handler.postDelayed({
            setRecordingPending(false)
            val audio = imageViewAudio
            if (audio != null) {
                audio.setEnabled(true)
            }

            val layout = recordingLayout
            if (layout != null) {
                layout.visibility = View.GONE
            }

            moreButton.makeVisible()
        }, 1250)


        val microphone = imageViewMic
        if (microphone != null) {
            val animate = imageViewMic?.animate()
            if (animate != null) {
                // The throw distance scales with screen density so it covers the same physical
                // height: at density 2.0 the mic rises -2.0 * 150 = -300 px, which is 150 dp.
                val translation = -density * 150
                val anim = animate.translationY(translation)
                if (anim != null) {
                    var animVar = anim.rotation(180F)
                    if (animVar != null) {
                        // scaleXBy adds to the current scale, so from 1.0 the mic grows to 1.6.
                        // The return leg uses the absolute scaleX(1F), so the size comes back to
                        // 1.0 whatever it started at.
                        animVar = animVar.scaleXBy(.6F)
                        if (animVar != null) {
                            animVar = animVar.scaleYBy(.6F)
                            if (animVar != null) {
                                animVar = animVar.setDuration(500)
                                if (animVar != null) {
                                    animVar = animVar.setInterpolator(DecelerateInterpolator())
                                    if (animVar != null) {
                                        animVar = animVar.setListener(object : Animator.AnimatorListener {
                                            override fun onAnimationStart(animation: Animator) {
                                                val coverImg = dustin
                                                if (coverImg != null) {
                                                    // Both bin views start offset by -dragX * 40 px.
                                                    // They then slide to 0 over 350 ms, which is shorter
                                                    // than the 500 ms throw, so the bin is in place
                                                    // before the mic lands.
                                                    coverImg.translationX = -dragX * 40
                                                }
                                                val cover = dustin_cover
                                                if (cover != null) {
                                                    cover.translationX = -dragX * 40
                                                }
                                                if (dustin_cover != null) {
                                                    var covAnim = dustin_cover.animate()
                                                    if (covAnim != null) {
                                                        covAnim = covAnim.translationX(0F)
                                                        if (covAnim != null) {
                                                            // The lid opens to -120 degrees while it slides in.
                                                            // It is closed again (rotation 0) only after the mic
                                                            // has come back down.
                                                            covAnim = covAnim.rotation(-120F)
                                                            if (covAnim != null) {
                                                                covAnim = covAnim.setDuration(350)
                                                                if (covAnim != null)
                                                                    covAnim.setInterpolator(DecelerateInterpolator())?.start()
                                                            }
                                                        }
                                                    }
                                                }
                                                if (dustin != null) {
                                                    var dustAnim = dustin.animate()
                                                    if (dustAnim != null) {
                                                        dustAnim = dustAnim.translationX(0F)
                                                        if (dustAnim != null) {
                                                            dustAnim = dustAnim.setDuration(350)
                                                            if (dustAnim != null) {
                                                                dustAnim = dustAnim.setInterpolator(DecelerateInterpolator())
                                                                if (dustAnim != null)
                                                                    // This listener stays attached to dustin's animator
                                                                    // until it is replaced. Its onAnimationStart
                                                                    // therefore also runs when dustin slides out again
                                                                    // below.
                                                                    dustAnim.setListener (object : Animator.AnimatorListener {
                                                                        override fun onAnimationStart(animation: Animator) {
                                                                            dustin?.makeVisible()
                                                                            dustin_cover?.makeVisible()
                                                                            this@ChatActivity.form.makeVisible()
                                                                            // The audio container is hidden at the moment the
                                                                            // bin begins to slide in.
                                                                            layout_container_audio.visibility = View.GONE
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

                                            override fun onAnimationEnd(animation: Animator) {
                                                // This runs only after the 500 ms throw ends.
                                                // Setting a new listener here replaces the throw
                                                // listener on the mic's animator, so this end
                                                // callback does not fire again.
                                                val anim = imageViewMic?.animate()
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
                                                                                // The mic is hidden and its 180-degree rotation is
                                                                                // undone, so the next throw starts from an upright,
                                                                                // invisible icon.
                                                                                imageViewMic?.makeInvisible()
                                                                                imageViewMic?.setRotation(0F)
                                                                                var coverAnim = dustin_cover?.animate()
                                                                                if (coverAnim != null) {
                                                                                    coverAnim = coverAnim.rotation(0F)
                                                                                    if (coverAnim != null) {
                                                                                        coverAnim = coverAnim.setDuration(150)
                                                                                        if (coverAnim != null) {
                                                                                            // The lid closes 50 ms after the mic lands and takes
                                                                                            // 150 ms. The bin waits 250 ms before sliding away,
                                                                                            // so the lid is shut before the bin moves.
                                                                                            coverAnim = coverAnim.setStartDelay(50)
                                                                                            if (coverAnim != null)
                                                                                                coverAnim.start()
                                                                                        }
                                                                                    }
                                                                                }
                                                                                var dustinAnim = dustin?.animate()
                                                                                if (dustinAnim != null) {
                                                                                    // The bin and its cover return to the same -dragX *
                                                                                    // 40 offset they started from, which moves them
                                                                                    // off-screen again.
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
                                                                                var dustin_coverAnim = dustin_cover?.animate()
                                                                                if (dustin_coverAnim != null) {
                                                                                    dustin_coverAnim = dustin_coverAnim.translationX(-dragX * 40)
                                                                                    if (dustin_coverAnim != null) {
                                                                                        dustin_coverAnim = dustin_coverAnim.setDuration(200)
                                                                                        if (dustin_coverAnim != null) {
                                                                                            dustin_coverAnim = dustin_coverAnim.setStartDelay(250)
                                                                                            if (dustin_coverAnim != null) {
                                                                                                dustin_coverAnim = dustin_coverAnim.setInterpolator(DecelerateInterpolator())
                                                                                                if (dustin_coverAnim != null) {
                                                                                                    // The cover's animator keeps whatever listener it
                                                                                                    // last had. Setting a no-op listener here clears any
                                                                                                    // earlier one.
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

    private fun openCamera() {
        val permissionIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, nothing happens and photoFile keeps its
        // previous value.
        if (permissionIntent.resolveActivity(packageManager) != null) {
            photoFile = null
            // If an IOException is thrown, photoFile stays null and no capture intent is launched.
            try {
                photoFile = ChatUtils.createImageFile()
            } catch (e: IOException) { }

            val file = photoFile
            if (file != null) {
                val uri = Uri.fromFile(file)
                // This assignment replaces any existing flags rather than adding to them. Write
                // access to the output URI comes from the explicit grants below.
                permissionIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // The authority has to match a FileProvider declared in the manifest. Otherwise
                // getUriForFile throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this, "com.rallavik.messenger.fileprovider", file)

                // Every app that can take the photo gets read and write access to the URI. That
                // way whichever one the user picks can write the image into the file.
                val resInfoList = packageManager.queryIntentActivities(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY)

                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    permissionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                }

                permissionIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The captured image comes back through the activity result with request code 80.
                startActivityForResult(permissionIntent, 80)
            }
        }
    }

    private fun openVideoCapture() {
        val permissionIntent: Intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if(permissionIntent.resolveActivity(packageManager) != null) {
            // Unlike the photo path, file creation is not wrapped in a try block here.
            videoFile = ChatUtils.createVideoFile()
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
                    // The duration limit is in seconds, so recordings stop at one minute. In
                    // MediaStore, quality 1 means high quality and 0 means low.
                    permissionIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
                    permissionIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    // These keys are not MediaStore extras. They only take effect in apps that
                    // read them.
                    permissionIntent.putExtra("height", 1920)
                    permissionIntent.putExtra("width", 1080)
                    // The recorded video comes back through the activity result with request code
                    // 2.
                    startActivityForResult(permissionIntent, 2)
                }
            }
        }
    }

    override fun hideProgress() {

        // Work is posted to the UI thread, so this may be called from any thread.
        runOnUiThread {
            this.container_form.applyViewState(false)
            this.buttonAudioRecording.makeGone()

            val panel = this.disabled_panel
            panel?.makeVisible()
        }

    }

    override fun onMuteClick() {
        mPresenter.markChatOpened()
    }

    override fun onShareContactClick() {
        mPresenter.onSelfDestructClicked()
    }

    override fun onUnmuteClick() {
        mPresenter.clearMessages()
    }

    override fun onGalleryDocumentClick() {
        mPresenter.onRecordButtonClicked()
    }

    override fun showTyping() {
        val dialog = android.app.AlertDialog.Builder(this)
        dialog.setMessage(R.string.voice_call_no_connection)
        dialog.setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val alertDialog = dialog.create()
        alertDialog.show()
    }


    override fun onVideoClick() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED -> {
                // Before M, camera permission is granted at install, so only M and later can take
                // this branch. Even there, nothing is launched on this click, and the result
                // arrives with request code 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 17)
                }
            }
            // Capture runs only while storage is disabled in preferences. When it is enabled, the
            // else branch runs instead.
            !GeneralPreferences.isStorageEnabled() -> {openVideoCapture()}
            else -> configureAudioSession(this)
        }
    }

    override fun startRecording() {
        // The view changes are posted to the UI thread. The scale-down to 0 over 150 ms leaves the
        // button in place and only shrinks it from view.
        runOnUiThread {
            down_fab.animate().setDuration(150).scaleX(0F).scaleY(0F)
            down_fab.hide()
        }
    }

    override fun stopRecording() { ChatUtils.openDocumentPicker(this, 7) }

    override fun hideKeyboard() {
        this.isRecording2 = false
        // Nothing happens to the recorder unless a cancel is pending. isRecording2 is cleared
        // either way.
        if (isCanceled) {
            // If stopping throws a RuntimeException, the partial audio file is deleted. In both
            // cases the cancel flag is cleared and the state is reported as released.
            try {
                AudioController.stopRecording()
            } catch (e: RuntimeException) {
                audioFile?.delete()
            }
            isCanceled = false
            updateRecordingState(LockStatus.STATUS_RELEASED)
        }
    }

    override fun hideSearch() {

        runOnUiThread {
            // The badge is shrunk to scale 0 over 150 ms, and its visibility is not changed.
            unreadBadgeTextView.animate().setDuration(150).scaleX(0F).scaleY(0F)
        }
    }

    /**
     * Delivery happens on the main thread, so views can be touched directly. Events arrive only
     * while this activity is registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun callFinished(callFinished: CallAudioRouter) {
        val tapToReturn: TextView = this@ChatActivity.tapToReturnCall
        tapToReturn.makeGone()
        // The options menu is rebuilt so that menu items reflect that the call has ended.
        invalidateOptionsMenu()
    }
}
