package com.rallavik.messenger.voip

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.NetworkConnected
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.presenter.CallPresenter2
import com.rallavik.messenger.voip.ui.CallScreen
import com.rallavik.messenger.voip.utils.CallNotificationHelper
import com.rallavik.messenger.voip.utils.CallTimeFormatter
import com.rallavik.messenger.voip.view.CallView3
import com.rallavik.messenger.voip.webrtc.CallState
import com.rallavik.messenger.voip.webrtc.VoiceCallManager
import kotlinx.android.synthetic.main.activity_call.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase

/**
 * The incoming call screen (layout activity_call, as the outgoing one): answer, decline, quick
 * replies; then the running call with speaker, mute, camera and hang-up. VoiceCallManager opens it
 * when an offer arrives, and the return-to-call banners reopen it.
 */
class VoiceIncomingCallActivity : AppCompatActivity(), CallView3, CallScreen, CountUpTimer.CountUpTimerListener {
    private lateinit var presenter: CallPresenter2
    private val rootEglBase = EglBase.create()
    private val localRendererHolder = DelegatingRenderCallbacks()
    private val remoteRendererHolder = DelegatingRenderCallbacks()
    private var audioRouter: AudioRouter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        val chat = intent.getParcelableExtra<RallavikChat>(EXTRA_CHAT)
        if (chat == null) {
            finish()
            return
        }
        audioRouter = AudioRouter.create(applicationContext)
        val video = CallState.instance.isVideoEnabled
        if (video) {
            surface_view_local.init(rootEglBase.eglBaseContext, null)
            surface_view_local.setMirror(true)
            surface_view_local.setZOrderOnTop(true)
            surface_view_remote.init(rootEglBase.eglBaseContext, null)
            localRendererHolder.setDelegate(surface_view_local)
            remoteRendererHolder.setDelegate(surface_view_remote)
        }
        CallState.instance.startIncomingCall(chat, rootEglBase.eglBaseContext, this, localRendererHolder, remoteRendererHolder)
        CountUpTimer.start(this)
        presenter = CallPresenter2(chat, CallState.instance.remoteOffer)
        presenter.setView(this)

        button_answer_call.setOnClickListener { presenter.startCall() }
        button_denied_call.setOnClickListener { presenter.sendQuickReply(-1) }
        button_write_message.setOnClickListener { showQuickReplies() }
        button_end_call.setOnClickListener {
            presenter.endCall()
            presenter.rejectCall()
        }
        button_speaker.setOnClickListener { presenter.toggleSpeaker() }
        button_switch_camera.setOnClickListener { presenter.switchCamera() }
        button_silence.setOnClickListener {
            presenter.pauseMedia()
            button_silence.isSelected = !CallState.instance.audioEnabled
        }
        button_video.setOnClickListener {
            presenter.holdCall()
            button_video.isSelected = !VoiceCallManager.instance.localVideo
        }
        surface_view_remote.setOnClickListener { presenter.showVideoView() }
        presenter.initiateCall()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    private fun showQuickReplies() {
        val replies = arrayOf(getString(R.string.cant_talk_now_whats_up), getString(R.string.call_you_right_back),
                getString(R.string.call_you_later), getString(R.string.cant_talk_now))
        AlertDialog.Builder(this).setItems(replies) { _, which ->
            presenter.sendQuickReply(which)
            presenter.rejectCall()   // the reply ends the call; the screen and notification go too
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!::presenter.isInitialized) return
        audioRouter?.release()
        audioRouter = null
        if (ApplicationSingleton.getSessionVersion() == 1) stopService(Intent(this, CountUpTimer::class.java))
        EventBus.getDefault().unregister(this)
        presenter.detachView()
        surface_view_local.release()
        surface_view_remote.release()
        rootEglBase.release()
    }

    /** Decline or hang up from the notification. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun declinedFromNotification(event: CallTimeFormatter) {
        presenter.sendQuickReply(-1)
    }

    /** Answer from the notification. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun answeredFromNotification(event: CallNotificationHelper) {
        presenter.startCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun networkConnected(event: NetworkConnected) {
        presenter.onNetworkStateChanged(event.status)
    }

    override fun onTimeChanged(time: String) {
        progress_call.text = time
        presenter.recordElapsedTime(time)
    }

    // CallView3

    override fun showConnecting() {
        runOnUiThread { status_call.setText(R.string.connecting_call) }
    }

    /** 4 rings (answer, decline, reply), 2 is the running call with its timer, 3 and 7 connect. */
    override fun updateCallState(state: Int, isVideo: Boolean) {
        runOnUiThread {
            if (isVideo) {
                surface_view_remote.makeVisible()
                button_switch_camera.makeVisible()
                button_video.makeVisible()
                button_speaker.makeGone()
            } else {
                surface_view_remote.makeGone()
                surface_view_local.makeGone()
                button_switch_camera.makeGone()
                button_video.makeGone()
                button_speaker.makeVisible()
            }
            button_write_messages.makeGone()
            val ringing = state == 4
            for (v in listOf(button_denied_call, button_answer_call, button_write_message, txt_swipe_decline, txt_swipe_answer, txt_swipe_reply)) {
                if (ringing) v.makeVisible() else v.makeGone()
            }
            if (ringing) {
                status_call.makeVisible()
                status_call.setText(R.string.incoming)
                panel_in_call.makeGone()
                button_end_call.makeGone()
                progress_call.makeGone()
            } else {
                panel_in_call.makeVisible()
                button_end_call.makeVisible()
                button_silence.makeVisible()
                if (state == 2) {
                    status_call.makeGone()
                    progress_call.makeVisible()
                } else {
                    status_call.makeVisible()
                    status_call.setText(R.string.connecting_call)
                }
            }
        }
    }

    override fun finishCall() {
        runOnUiThread { finish() }
    }

    override fun setContactName(name: String) {
        nameOfContact.text = name
    }

    /** The call is shown to the user, ringing. */
    override fun onCallAccepted() {
        updateCallState(4, CallState.instance.isVideoEnabled)
    }

    override fun setSpeakerButton(on: Boolean) {
        audioRouter?.setRoute(if (on) AudioRouter.AudioRoute.SPEAKER_PHONE else AudioRouter.AudioRoute.EARPIECE)
        button_speaker.isSelected = on
    }

    override fun flipCamera() {
        VoiceCallManager.instance.switchCamera2()
        surface_view_local.setMirror(VoiceCallManager.instance.frontCamera)
        button_switch_camera.isSelected = !VoiceCallManager.instance.frontCamera
    }

    override fun showVideoUpgrade() {
        surface_view_remote.makeVisible()
        surface_view_local.makeVisible()
    }

    override fun showLocalVideo() {
        if (surface_view_local.visibility == android.view.View.VISIBLE) surface_view_local.makeGone() else surface_view_local.makeVisible()
    }

    /** The connection was lost before the call was taken. */
    override fun dismissCall() {
        presenter.handleCallDismissed()
    }

    // CallScreen

    override fun showCalling() {}

    override fun startCallService() {
        if (!ApplicationSingleton.instance.isServiceRunning(CountUpTimer::class.java))
            startService(Intent(this, CountUpTimer::class.java))
        updateCallState(2, CallState.instance.isVideoEnabled)
    }

    /** The caller hung up. */
    override fun onCallEndedByUser() {
        presenter.handleCallDismissed()
    }

    override fun onCallStateChanged() {
        showConnecting()
    }

    override fun onCallRejected() {
        presenter.endCall()
        presenter.rejectCall()
    }

    companion object {
        const val EXTRA_CHAT = "extra_chat_incoming"
        const val EXTRA_CALL_ID = "extra_call_id"

        /** Opens the screen of the incoming call callId. */
        fun start(activity: Activity, chat: RallavikChat, callId: String) {
            val intent = Intent(activity, VoiceIncomingCallActivity::class.java)
            intent.putExtra(EXTRA_CHAT, chat)
            intent.putExtra(EXTRA_CALL_ID, callId)
            activity.startActivity(intent)
        }
    }
}
