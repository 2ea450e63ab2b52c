/*
 * Presents the active call screen and moves the shared session version through the call's phases
 * as the user and the call manager act. onStart picks the starting phase, onCallConnected and
 * startRingingTimeout enter the connected and ringing phases, and onCallEnded or finishCall end
 * the call and cancel the ringing timer. When a call ends, a CallInfo is built with this
 * presenter's sessionId and stored in CallCache. The phase lives in ApplicationSingleton rather
 * than in the presenter, so every check reads it fresh and other code can change it between calls.
 */
package com.rallavik.messenger.voip.presenter

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.JobSchedulerHelper
import com.rallavik.messenger.voip.utils.CallAudioRouter
import com.rallavik.messenger.voip.utils.CallSoundPlayer
import com.rallavik.messenger.voip.view.CallView2
import com.rallavik.messenger.voip.webrtc.CallState
import com.rallavik.messenger.voip.webrtc.VoiceCallManager
import com.rallavik.messenger.call.notification.VoiceCallNotifier
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import org.greenrobot.eventbus.EventBus

import java.util.Timer
import java.util.TimerTask

/**
 * Drives one call screen for rallavikChat. The call phase is the session version in
 * ApplicationSingleton: 2 on connect, 3 while ringing, 6 when ringing times out, 1 when finished.
 */
class ActiveCallPresenter(
    private val rallavikChat: RallavikChat
) : BasePresenter<CallView2>() {

    /**
     * Set only by onCallConnected; it decides whether onCallEnded records a measured duration or
     * the not-answered label.
     */
    private var isConnected = false
    /**
     * Connect time in ms from ChatUtils; the call duration is measured from it.
     */
    private var startTime: Long = 0
    private var callInfo: CallInfo? = null
    /**
     * Fixed when the presenter is built and used as the callId of every record it stores, so the
     * two stores made at session 3 carry the same id.
     */
    private var sessionId = UniqueIdGenerator.nextId
    /**
     * Once onRequestVideo sets it, nothing here clears it, so every later refreshCallState
     * redraws.
     */
    private var hasPendingUpdate = false
    /**
     * Created by startRingingTimeout and null until then, which the safe calls in the cancel paths
     * allow.
     */
    private var timer: Timer? = null
    /**
     * Local flag that starts true and is separate from CallState.videoEnabled, which the
     * showCallState calls read.
     */
    private var videoEnabled = true

    fun onStart() {
        val contact = ContactCacheImpl.getInstance().getContact(
            rallavikChat.remoteJid.getBareJidString()
        )
        view?.showContactName(contact?.displayName ?: rallavikChat.name)
        // A connected (2) or ringing (3) phase is left alone; any other phase becomes 7 and the
        // manager is told the screen is ready. Example: reopening the screen while ringing keeps 3
        // and only redraws.
        if (ApplicationSingleton.getSessionVersion() != 2 &&
                    ApplicationSingleton.getSessionVersion() != 3) {
            ApplicationSingleton.setSessionVersion(7)
            VoiceCallManager.getInstance().notifyCallScreenReady()
        }
        view?.showCallState(ApplicationSingleton.getSessionVersion(), CallState.getInstance().videoEnabled)
    }

    fun onConnectionChanged(connected: Boolean) {
        // Only a drop while ringing updates the view; other phases ignore connection changes.
        if (!connected && ApplicationSingleton.getSessionVersion() == 3) {
            view?.updateCallState()
        }
    }

    fun onResume() {
    }

    fun onRequestVideo() {
        // Ignored while the session version is 4.
        if (ApplicationSingleton.getSessionVersion() != 4) {
            hasPendingUpdate = true
            view?.showPendingUpdate()
        }
    }

    fun refreshCallState() {
        if (hasPendingUpdate) {
            view?.showCallState(ApplicationSingleton.getSessionVersion(), CallState.getInstance().videoEnabled)
        }
    }

    /**
     * Builds the call record and stores it, then switches the view by phase and stops any pending
     * ringing timeout.
     */
    fun onCallEnded() {
        val callType = if (CallState.getInstance().videoEnabled) {
            "video"
        } else {
            "voice"
        }
        if (isConnected) {
            // Example: connected at 1,000 ms and ended at 66,000 ms gives 65,000 ms for
            // formatDurationDhms.
            val duration = ChatUtils.getCurrentTimeMillis() - startTime
            callInfo = CallInfo.create(
                rallavikChat.id,
                rallavikChat.remoteJid,
                4,
                callType,
                ChatUtils.getTimestampString(),
                ChatUtils.formatDurationDhms(duration),
                sessionId
            )
        } else {
            callInfo = CallInfo.create(
                rallavikChat.id,
                rallavikChat.remoteJid,
                4,
                callType,
                ChatUtils.getTimestampString(),
                ApplicationSingleton.instance.getString(R.string.notAnswered),
                sessionId
            )
        }

        // Logged before the phase switch (remove stores a new call, add only updates a stored one);
        // at session 3 it is then relabelled as declined.
        callInfo?.let {
            CallCache.instance.store(it)
        }

        // Phases other than 2, 3 and 5 keep their value and update no view, but the timer below is
        // still cancelled.
        when (ApplicationSingleton.getSessionVersion()) {
            2 -> {
                ApplicationSingleton.setSessionVersion(1)
                view?.showCallEnded()
            }
            3 -> {
                callInfo?.timeCall = ApplicationSingleton.instance.getString(R.string.call_decline)
                callInfo?.let {
                    CallCache.instance.store(it)
                }
                ApplicationSingleton.setSessionVersion(1)
                view?.showCallDeclined()
            }
            5 -> {
                view?.showIncomingCall(rallavikChat.name)
                ApplicationSingleton.setSessionVersion(1)
            }
        }
        timer?.cancel()
        timer?.purge()
    }

    /**
     * startTime is set before the phase becomes 2, so the duration in onCallEnded counts from
     * here.
     */
    fun onCallConnected() {
        startTime = ChatUtils.getCurrentTimeMillis()
        isConnected = true
        ApplicationSingleton.setSessionVersion(2)
        VoiceCallNotifier.getInstance().showCallNotification()
        view?.showCallState(ApplicationSingleton.getSessionVersion(), CallState.getInstance().videoEnabled)
    }

    fun onEndCall() {
        // Outside the connected phase the view shows the call ending and the notification is
        // removed; in phase 2 nothing happens.
        if (ApplicationSingleton.getSessionVersion() != 2) {
            view?.showCallEnding()
            VoiceCallNotifier.getInstance().cancelCallNotification()
        }
    }

    fun showCallControls() {
        view?.showControls()
    }

    fun stopSession() {
        VoiceCallManager.getInstance().toggleMute()
    }

    fun toggleVideo() {
        // Acts only in the connected phase; in any other phase the call is ignored.
        if (ApplicationSingleton.getSessionVersion() == 2) {
            videoEnabled = !videoEnabled
            view?.setVideoEnabled(videoEnabled)
        }
    }

    fun toggleSpeaker() {
        VoiceCallManager.getInstance().switchCamera2()
    }

    /**
     * Enters the ringing phase and arms a one-shot 60,000 ms timer.
     */
    fun startRingingTimeout() {
        ApplicationSingleton.setSessionVersion(3)
        VoiceCallNotifier.getInstance().showCallNotification()
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // If the call connected or ended within the minute, the phase is no longer 3 and
                // the task only cancels the timer.
                if (ApplicationSingleton.getSessionVersion() == 3) {
                    ApplicationSingleton.setSessionVersion(6)
                    VoiceCallManager.getInstance().hangUp()
                    view?.showCallState(ApplicationSingleton.getSessionVersion(), CallState.getInstance().videoEnabled)
                }
                timer?.cancel()
                timer?.purge()
            }
        }
        timer?.schedule(task, 60000L)
    }

    fun pauseAudio() {
        VoiceCallManager.getInstance().toggleVideo()
    }

    /**
     * Sets phase 7 and refreshes the notification without touching the timer.
     */
    fun holdCall() {
        ApplicationSingleton.setSessionVersion(7)
        VoiceCallNotifier.getInstance().showCallNotification()
    }

    fun acceptCall() {
        // Outside phase 2 the chat becomes the current key, the phase becomes 7, and the job and
        // the call are started; in phase 2 the manager is only told the call connected.
        if (ApplicationSingleton.getSessionVersion() != 2) {
            ApplicationSingleton.setCurrentKey(rallavikChat.id)
            ApplicationSingleton.setSessionVersion(7)
            JobSchedulerHelper.startVoiceCall(rallavikChat.id)
            VoiceCallManager.getInstance().initializeCall()
        } else {
            VoiceCallManager.getInstance().notifyCallConnected()
        }
    }

    fun showCallDuration() {
        view?.showDuration()
    }

    fun sendStatus(elapsedTime: String) {
        VoiceCallNotifier.getInstance().showCallNotificationWithTimer(elapsedTime)
    }

    /**
     * The phase becomes 1 first, so a ringing timeout that fires later finds no phase 3 and does
     * nothing.
     */
    fun finishCall(apiCall: Boolean) {
        ApplicationSingleton.setSessionVersion(1)
        // Each post sends a new CallAudioRouter or CallSoundPlayer instance to the default
        // EventBus subscribers.
        EventBus.getDefault().post(CallAudioRouter())
        EventBus.getDefault().post(CallSoundPlayer())
        // The manager hangs up only when apiCall is true; the notification and timer are cleared
        // either way.
        if (apiCall) {
            VoiceCallManager.getInstance().hangUp()
        }
        VoiceCallNotifier.getInstance().cancelCallNotification()
        timer?.cancel()
        timer?.purge()
    }

    fun setMuted() {
        VoiceCallManager.getInstance().startOutgoingCall()
    }

}
