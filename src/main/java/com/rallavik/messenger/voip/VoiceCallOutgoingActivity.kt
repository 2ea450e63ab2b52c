/*
 * Runs the screen for an outgoing call. start packs a RallavikChat and a flag into the intent.
 * onCreate wakes the device over the lock screen, builds an ActiveCallPresenter, starts the call
 * through CallState with a shared EGL context and two renderer holders, and routes each button to
 * a presenter method. The presenter drives the UI back through the CallView2 and CallScreen
 * callbacks, most of which hop to the UI thread before touching views. A background SoundThread
 * polls ApplicationSingleton.callState and swaps the tone in mediaPlayer, which it shares with the
 * UI thread under a lock on the activity.
 */
package com.rallavik.messenger.voip

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.util.TypedValue
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.ImageView

import androidx.annotation.RequiresApi

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.NetworkConnected
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.screen.CallScreen
import com.rallavik.messenger.voip.presenter.ActiveCallPresenter
import com.rallavik.messenger.voip.utils.CallTimeFormatter
import com.rallavik.messenger.voip.view.CallView2
import com.rallavik.messenger.voip.webrtc.CallState

import kotlinx.android.synthetic.main.activity_call.*

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase

/**
 * Implements the CountUpTimer listener so each timer tick lands in onTimeChanged.
 */
class VoiceCallOutgoingActivity : BaseActivity(), CallView2, CallScreen,
        CountUpTimer.CountUpTimerListener {
    /**
     * Holds whichever tone is playing; every replacement stops and releases the old player before
     * creating the new one, under the activity's lock, so no thread touches a released player.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created only when the intent carries the outgoing extra and set to null in onDestroy, so
     * updateAudioRoute does nothing outside that window.
     */
    private var callManager: AudioRouter? = null
    /**
     * Assigned only inside the extra branch of onCreate; the handlers, lifecycle methods and
     * callbacks that call it rely on the activity having been started with that extra.
     */
    private lateinit var mPresenter: ActiveCallPresenter
    /**
     * Read from the extra_is_voice_call extra; when true, onCreate sets up both video surfaces,
     * and the back key and onPause send onRequestVideo.
     */
    private var isVoiceCall: Boolean = false
    private var isVideoOn: Boolean = false
    private var isSpeakerOn: Boolean = false
    /**
     * Volatile because SoundThread reads it in its loop condition without holding the lock.
     */
    @Volatile
    private var isSoundRunning: Boolean = false
    private var isCameraOn: Boolean = false
    private var isChatOpen: Boolean = false
    private var isSilenced: Boolean = false
    /**
     * Kept so onDestroy can interrupt the thread's 2.5 s sleep.
     */
    private var soundThread: SoundThread? = null

    /**
     * Starts the tone loop only when no loop is marked running; the flag is set before start so
     * the new thread's first loop check passes.
     */
    private fun refreshSession() {
        soundThread = SoundThread()
        if (!isSoundRunning) {
            isSoundRunning = true
            if (soundThread!!.isAlive) {
                soundThread!!.interrupt()
            } else {
                soundThread!!.start()
            }
        }

    }


    /**
     * Stops the CountUpTimer service and sends onEndCall to the presenter; the end-call button,
     * the notification decline event, onCallEndedByUser and onDestroy all call it, so onDestroy
     * repeats it after those exits.
     */
    private fun checkPasscodeLock() {
        stopService(Intent(this, CountUpTimer::class.java))
        mPresenter.onEndCall()
    }

    override fun finishCall() {
        finish()
    }

    /**
     * Plays dial_ring, shows the declined text and closes the screen after 1500 ms; the body is
     * wrapped in runOnUiThread so it works from any caller thread.
     */
    override fun showCallDeclined() {
        this.runOnUiThread {


            // Stops and frees any playing tone before its player reference is replaced.
            synchronized(this@VoiceCallOutgoingActivity) {
                mediaPlayer?.stop()
                mediaPlayer?.release()


                mediaPlayer = MediaPlayer.create(this, R.raw.dial_ring)


                mediaPlayer?.start()
            }

            status_call.makeVisible()
            status_call.setText(R.string.call_declined)
            // finish is posted from a GlobalScope coroutine, so the delay does not block the UI
            // thread and is not tied to the activity's lifecycle.
            GlobalScope.launch {
                delay(1500)
                finish()
            }
        }

    }

    override fun onBackRequested() {
        onBackPressed()
    }

    override fun onCallEndedByUser() {
        checkPasscodeLock()
        mPresenter.onCallEnded()
    }

    override fun stopVoiceService() {
        stopService(Intent(this, VoiceCallService::class.java))
    }

    override fun showConnecting() {
        this.runOnUiThread {
            status_call.setText(R.string.connecting_call)
        }
    }


    override fun pauseCall() {
        mPresenter.setMuted()
    }

    companion object {
        /**
         * Both extras must use the keys onCreate reads back; the chat goes in as a Parcelable to
         * match getParcelable there.
         */
        fun start(activity: Activity, rallavikChat: RallavikChat, isVoice: Boolean) {
            val intent = Intent(activity, VoiceCallOutgoingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("extra_jid_outgoing", rallavikChat)
            intent.putExtra("extra_is_voice_call", isVoice)
            activity.startActivity(intent)
        }
    }


    /**
     * One EGL context, created with the activity, is shared by both surfaces and CallState;
     * onDestroy releases it last, after the surfaces that were initialised on it.
     */
    private val rootEglBase = EglBase.create()
    /**
     * Both holders are handed to CallState in every case; they get a surface through setDelegate
     * only when the flag is true.
     */
    private val localRendererHolder = DelegatingRenderCallbacks()
    private val remoteRendererHolder = DelegatingRenderCallbacks()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        // The tone loop starts before the presenter exists; SoundThread uses only
        // ApplicationSingleton.callState and mediaPlayer, so it needs no mPresenter.
        refreshSession()
        // API 27 and above use the activity methods plus a keyguard dismiss request; older
        // versions use the matching window flags, so the screen shows and turns on over a locked
        // device either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            setShowWhenLocked(true)

            setTurnScreenOn(true)


            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)

        } else {

            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Called before the extra check, so the timer starts whichever branch follows;
        // checkPasscodeLock stops it again.
        CountUpTimer.start(this)
        if (intent.hasExtra("extra_jid_outgoing")) {
            callManager = AudioRouter.create(applicationContext)
            // hasExtra only proves the key exists; the as-cast throws if the value is not a
            // RallavikChat, while getBoolean returns false when the flag key is absent.
            val rallavikInfo2 = intent.extras?.getParcelable<RallavikChat>("extra_jid_outgoing") as RallavikChat
            isVoiceCall = intent.extras?.getBoolean("extra_is_voice_call") as Boolean
            // Flag true: both surfaces are initialised on the shared EGL context, the local one is
            // mirrored and kept above the remote with setZOrderOnTop, and the controls switch to
            // the camera and video set.
            if (isVoiceCall) {
                surface_view_local.init(rootEglBase.eglBaseContext, null)
                surface_view_local.setEnableHardwareScaler(true)
                surface_view_local.setMirror(true)
                surface_view_local.setZOrderOnTop(true)
                surface_view_remote.init(rootEglBase.eglBaseContext, null)
                surface_view_remote.setEnableHardwareScaler(true)
                surface_view_remote.setMirror(true)
                surface_view_local.makeVisible()
                surface_view_remote.makeVisible()
                button_speaker.makeGone()
                button_switch_camera.makeVisible()
                cancel_call.makeGone()
                button_call_back.makeGone()
                button_write_messages.makeGone()
                button_video.makeVisible()
                localRendererHolder.setDelegate(surface_view_local)
                remoteRendererHolder.setDelegate(surface_view_remote)
            }

            // The view is attached before the call is started, so presenter callbacks triggered
            // from this point have a view to reach.
            mPresenter =
                    ActiveCallPresenter(rallavikInfo2)

            mPresenter.setView(this)

            // Starts the call with the same EGL context the surfaces use and the two renderer
            // holders; acceptCall follows on the presenter.
            CallState.get().startOutgoingCall(rallavikInfo2, rootEglBase.eglBaseContext, this, isVoiceCall,

                    localRendererHolder, remoteRendererHolder)
            mPresenter.acceptCall()
            button_end_call.setOnClickListener {
                checkPasscodeLock()
                mPresenter.finishCall(true)

                finish()
            }
            // Each toggle listener below flips a local flag and mirrors it on its button through
            // setButtonState; the flag is the only record of the toggle, so it resets when the
            // activity is recreated.
            button_write_messages.setOnClickListener {
                mPresenter.showCallDuration()
                isChatOpen = !isChatOpen
                setButtonState(button_write_messages, isChatOpen)

            }
            button_video.setOnClickListener {
                mPresenter.pauseAudio()
                isVideoOn = !isVideoOn
                setButtonState(button_video, isVideoOn)

            }
            button_silence.setOnClickListener {
                mPresenter.stopSession()
                isSilenced = !isSilenced
                setButtonState(button_silence, isSilenced)
            }
            surface_view_remote.setOnClickListener {
                mPresenter.toggleVideo()
            }
            button_switch_camera.setOnClickListener {
                mPresenter.toggleSpeaker()
                isCameraOn = !isCameraOn
                setButtonState(button_switch_camera, isCameraOn)
            }
            // isSpeakerOn is the value updateAudioRoute reads to choose speaker or earpiece.
            button_speaker.setOnClickListener {

                isSpeakerOn = !isSpeakerOn
                mPresenter.showCallControls()
                setButtonState(button_speaker, isSpeakerOn)

            }
            // Cancel finishes the call with false and does not stop the timer itself; onDestroy
            // still calls checkPasscodeLock.
            cancel_call.setOnClickListener {
                mPresenter.finishCall(false)
                finish()

            }
            // Redials: closes this screen, sets the session version to 1 and starts a fresh
            // instance through start with the same chat and flag.
            button_call_back.setOnClickListener {
                this@VoiceCallOutgoingActivity.runOnUiThread {
                    finish()
                    ApplicationSingleton.setSessionVersion(1)
                    start(this, rallavikInfo2, isVoiceCall)
                }
            }
            // Route changes are ignored; the route only changes through updateAudioRoute.
            callManager?.setRouteListener(NoOpAudioRouteListener)
        }
        // Guarded because EventBus rejects a second register call for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }


    /**
     * Delivered on the main thread for a posted CallTimeFormatter event; it ends the call the same
     * way the end-call button does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun declinedCallFromNotification(event: CallTimeFormatter) {
        checkPasscodeLock()
        mPresenter.finishCall(true)
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        checkPasscodeLock()
        mPresenter.onResume()
        // The sound thread is interrupted first so its sleep ends. The flag is then cleared, and
        // the router and player are released under the same lock SoundThread takes, so the thread
        // cannot start a new tone after release.
        soundThread?.interrupt()
        synchronized(this) {
            isSoundRunning = false
            callManager?.release()
            callManager = null
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        EventBus.getDefault().unregister(this)
        mPresenter.detachView()
        surface_view_local.release()
        surface_view_remote.release()
        // Released after both surfaces, since they were initialised on its context.
        rootEglBase.release()

    }

    /**
     * Consumes only the first back event (repeatCount 0); repeats and other keys fall to super.
     * With the flag set, API 26 and above ask the presenter for onRequestVideo, while older
     * versions finish the call and close; without the flag, normal back handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isVoiceCall)
                    mPresenter.onRequestVideo()
                else
                    onBackPressed()
            } else {
                if (isVoiceCall) {
                    mPresenter.finishCall(true)
                    finish()
                } else {
                    onBackPressed()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // With the flag set, leaving the foreground also sends onRequestVideo, as the back key
        // does on API 26 and above.
        if (isVoiceCall)
            mPresenter.onRequestVideo()
    }

    override
    fun onPictureInPictureModeChanged(
            isInPictureInPictureMode: Boolean,
            newConfig: Configuration?
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

    }

    override fun onResume() {
        super.onResume()
        // Sizes the local preview to 100 x 150 dp on each resume; applyDimension scales by
        // density, so 2.0 gives 200 x 300 px, and toInt drops any fraction. This also replaces the
        // raw pixel size set by enterPictureInPicture.
        val widthInDp = 100
        val heightInDp = 150
        val widthInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp.toFloat(), resources.displayMetrics)
        val heightInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp.toFloat(), resources.displayMetrics)
        val rendererParams =
                surface_view_local.layoutParams

        rendererParams.apply {
            width = widthInPx.toInt()
            height = heightInPx.toInt()
        }
        surface_view_local.layoutParams = rendererParams
        mPresenter.refreshCallState()

    }


    /**
     * Each tick shows the formatted time and forwards the same string to the presenter.
     */
    override fun onTimeChanged(value: String) {

        progress_call.text = value
        mPresenter.sendStatus(value)
    }


    override fun showBusy(name: String) {


        this@VoiceCallOutgoingActivity.runOnUiThread {
            status_call.makeVisible()
            var text = ApplicationSingleton.instance.getString(R.string.is_on_other_call)
            // String.format fills the is_on_other_call pattern with name; then dial_ring plays and
            // the screen closes after 1500 ms, as in showCallDeclined.
            val format = String.format(text, name)
            status_call.text = format

            synchronized(this@VoiceCallOutgoingActivity) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer.create(this, R.raw.dial_ring)

                mediaPlayer?.start()
            }
            GlobalScope.launch {
                delay(1500)

                finish()
            }
        }

    }

    override fun showNoInternetDialog() {
        // Non-cancelable, so the OK button is the only way out; it finishes the call with true and
        // closes the screen.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.call_InternetConnectionRequired))
        builder.setCancelable(false)
        builder.setPositiveButton(
                getString(R.string.ProfileDialogDownloadOk)
        ) { _, _ ->
            mPresenter.finishCall(true);
            finish()
        }

        builder.create().show()
    }

    override fun setContactName(nameContact: String) {
        nameOfContact.text = nameContact
    }

    /**
     * Shows or hides the caller header and in-call panels together on the UI thread.
     */
    override fun setCallUiVisible(visible: Boolean) {

        this@VoiceCallOutgoingActivity.runOnUiThread {

            if (visible) {

                callOfRallavik.makeVisible()
                icon.makeVisible()
                nameOfContact.makeVisible()
                status_call.makeVisible()
                layout_try_again.makeVisible()
                panel_in_call.makeVisible()
                progress_call?.makeVisible()
            } else {
                callOfRallavik.makeGone()
                icon.makeGone()
                nameOfContact.makeGone()
                status_call.makeGone()
                layout_try_again.makeGone()
                panel_in_call.makeGone()
                progress_call?.makeGone()
            }
        }

    }


    override fun enterPictureInPicture() {

        // From API 24 every control and label is hidden, but picture-in-picture is entered only
        // from API 26, where PictureInPictureParams exists; on API 24 and 25 the controls are
        // hidden without entering it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layout_try_again.makeGone()
            panel_in_call.makeGone()
            button_video.makeGone()
            button_write_messages.makeGone()
            button_end_call.makeGone()
            button_speaker.makeGone()
            cancel_call.makeGone()
            button_call_back.makeGone()
            button_switch_camera.makeGone()
            icon.makeGone()
            callOfRallavik.makeGone()
            status_call.makeGone()
            progress_call?.makeGone()
            button_silence.makeGone()
            nameOfContact.makeGone()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The aspect ratio follows the remote surface, so a 1080 x 1920 view gives
                // Rational(1080, 1920).
                val mPictureInPictureParamsBuilder = PictureInPictureParams.Builder()
                mPictureInPictureParamsBuilder.setAspectRatio(
                        Rational(surface_view_remote.width, surface_view_remote.height)
                ).build()
                enterPictureInPictureMode(mPictureInPictureParamsBuilder.build())
                // The local preview is set to 180 high by 100 wide in raw pixels, not dp, and kept
                // on top; onResume later resets it to 100 x 150 dp.
                surface_view_local.layoutParams.height = 180
                surface_view_local.layoutParams.width = 100
                surface_view_local.setZOrderOnTop(true)
                surface_view_local.requestLayout()
            }
        }

    }

    /**
     * Sets both selected and pressed so the button's state drawables show the toggle; every toggle
     * button uses it, not only the chat one.
     */
    private fun setButtonState(buttonWriteMessages: ImageView, isChatOpen: Boolean) {
        buttonWriteMessages.isSelected = isChatOpen
        buttonWriteMessages.isPressed = isChatOpen
    }

    /**
     * Two independent steps on the UI thread: isVideo picks the video or audio control set, then
     * state picks the header and action layout. A state the when does not match leaves the second
     * step undone.
     */
    override fun updateCallState(state: Int, isVideo: Boolean) {
        this@VoiceCallOutgoingActivity.runOnUiThread {
            if (isVideo) {

                surface_view_remote.makeVisible()
                surface_view_local.makeVisible()
                button_write_messages.makeGone()
                button_video.makeVisible()
                button_speaker.makeGone()
                button_switch_camera.makeVisible()
                button_video.makeVisible()
            } else {
                surface_view_remote.makeGone()
                surface_view_local.makeGone()
                button_speaker.makeVisible()
                button_switch_camera.makeGone()
                button_video.makeGone()

            }
            when (state) {
                // State 4 shows the answer, decline and reply buttons under the incoming text;
                // state 6 shows the not-answered text with cancel and call back in place of end
                // call.
                4 -> {

                    status_call.text = getString(R.string.incoming)
                    panel_in_call.makeGone()
                    callOfRallavik.makeVisible()
                    icon.makeVisible()
                    nameOfContact.makeVisible()
                    status_call.makeVisible()
                    progress_call.makeGone()
                    button_denied_call.makeVisible()
                    button_answer_call.makeVisible()
                    button_write_message.makeVisible()

                }
                6 -> {
                    status_call.text = getString(R.string.not_answered)
                    layout_try_again.makeVisible()
                    cancel_call.makeVisible()
                    button_end_call.makeGone()
                    button_call_back.makeVisible()
                    panel_in_call.makeGone()
                    button_denied_call.makeGone()
                    txt_swipe_decline.makeGone()
                    button_answer_call.makeGone()
                    txt_swipe_answer.makeGone()
                    button_write_message.makeGone()
                    txt_swipe_reply.makeGone()
                }
                // States 2, 3 and 7 share the in-call panel with end call and silence; only state
                // 2 also shows the timer and hides the status, call-back and cancel views.
                2, 3, 7 -> {
                    if (state == 2) {

                        progress_call?.makeVisible()
                        status_call.makeGone()
                        button_call_back.makeGone()
                        cancel_call.makeGone()
                        button_denied_call.makeGone()
                        button_answer_call.makeGone()
                        button_write_message.makeGone()
                        panel_in_call.makeVisible()
                        layout_try_again.makeVisible()
                        button_end_call.makeVisible()
                        txt_swipe_decline.makeGone()
                        txt_swipe_answer.makeGone()
                        txt_swipe_reply.makeGone()
                        button_silence.makeVisible()
                    } else {
                        button_denied_call.makeGone()
                        button_answer_call.makeGone()
                        button_write_message.makeGone()
                        panel_in_call.makeVisible()
                        layout_try_again.makeVisible()
                        button_end_call.makeVisible()
                        txt_swipe_decline.makeGone()
                        txt_swipe_answer.makeGone()
                        txt_swipe_reply.makeGone()
                        button_silence.makeVisible()

                    }
                }

            }

        }

    }

    // Plays the tone for the current call state every 2.5 s until the call connects or ends.
    inner class SoundThread : Thread() {
        /**
         * Each pass recreates the player, so a tone restarts every 2.5 s. The flag is checked
         * again under the lock because onDestroy may have cleared it while this thread slept or
         * waited. Call state 7 plays connecting and 3 plays phoneringing; 2, 5 and 6 stop the tone
         * and end the loop; any other state only stops it.
         */
        override fun run() {
            while (isSoundRunning) {
                synchronized(this@VoiceCallOutgoingActivity) {
                if (!isSoundRunning) return
                if (ApplicationSingleton.callState == 7) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()

                    mediaPlayer = MediaPlayer.create(this@VoiceCallOutgoingActivity, R.raw.connecting)
                    mediaPlayer?.start()

                } else if (ApplicationSingleton.callState == 3) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                    mediaPlayer = MediaPlayer.create(this@VoiceCallOutgoingActivity, R.raw.phoneringing)
                    mediaPlayer?.start()

                } else if (ApplicationSingleton.callState == 2 || ApplicationSingleton.callState == 5 || ApplicationSingleton.callState == 6) {
                    mediaPlayer?.stop()
                    // The self-interrupt makes the next sleep throw at once, so with the flag
                    // false the loop exits without waiting 2.5 s.
                    soundThread?.interrupt()
                    isSoundRunning = false
                } else {
                    mediaPlayer?.stop()
                }
                }
                // An interrupt only shortens the wait; the loop then rechecks isSoundRunning.
                try {
                    sleep(2500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()

                }
            }
        }
    }


    private object NoOpAudioRouteListener : AudioRouter.AudioRouteListener {
        override fun onAudioRouteChanged(
                selectedRoute: AudioRouter.AudioRoute,
                availableRoutes: Set<AudioRouter.AudioRoute>
        ) {

        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun networkConnected(event: NetworkConnected) {
        mPresenter.onConnectionChanged(event.status)
    }
    override fun onCallAccepted() {
        mPresenter.onStart()
    }

    override fun onCallRejected() {
        mPresenter.finishCall(true)
        finish()
    }

    override fun onCallStateChanged() {
        mPresenter.holdCall()
    }

    override fun startCallService() {
        // Starts the timer service only if it is not already running, so a repeated connect does
        // not start it twice; then reports the connection.
        if (!ApplicationSingleton.instance.isServiceRunning(CountUpTimer::class.java))
            startService(Intent(this, CountUpTimer::class.java))
        mPresenter.onCallConnected()
    }

    override fun showCalling() {
        // Shows the calling text and starts the presenter's ringing timeout, both on the UI
        // thread.
        this@VoiceCallOutgoingActivity.runOnUiThread {
            status_call.text = resources.getText(R.string.calling)
            mPresenter.startRingingTimeout()
        }
    }

    override fun updateAudioRoute(){
        // Chooses speaker or earpiece from isSpeakerOn; a null callManager makes this a no-op.
        if(isSpeakerOn){
            callManager?.setRoute(AudioRouter.AudioRoute.SPEAKER_PHONE)
        }
        else{
            callManager?.setRoute(AudioRouter.AudioRoute.EARPIECE)
        }
    }
}
