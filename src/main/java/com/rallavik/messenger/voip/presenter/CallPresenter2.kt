/*
 * Drives the call screen for one chat, using the shared ApplicationSingleton.sessionVersion to
 * decide which actions apply, VoiceCallManager for signaling and media, and a CallInfo record kept
 * in CallCache. initiateCall must run first, because it creates and stores callLog; startCall,
 * endCall and handleCallDismissed later only update that record and skip it while callLog is null.
 * startCall stamps timeEnd and sets currentSessionVersion, which updateDurationDisplay then uses
 * to write either a duration or an empty string. The view is nullable, so every view call is
 * skipped when no view is attached.
 */
package com.rallavik.messenger.voip.presenter

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.call.notification.VoiceCallNotifier
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.JobSchedulerHelper
import com.rallavik.messenger.voip.utils.CallSoundPlayer
import com.rallavik.messenger.voip.view.CallView3
import com.rallavik.messenger.voip.webrtc.CallState
import com.rallavik.messenger.voip.webrtc.VoiceCallManager
import com.rallavik.messenger.xmpp.MessageManager
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import org.greenrobot.eventbus.EventBus

/**
 * Presenter for the call screen.
 */
class CallPresenter2(
    private val rallavikChat: RallavikChat,
    private val sessionDescription: String
) : BasePresenter<CallView3>() {

    /**
     * Wall-clock millis captured when startCall handles the offer; updateDurationDisplay subtracts
     * it from the current time.
     */
    private var timeEnd: Long = 0
    private var callLog: CallInfo? = null
    private var videoEnabled = true
    private var isVideoShowenCall = false
    /**
     * Becomes true only in startCall; until then the call log gets an empty duration.
     */
    private var currentSessionVersion = false
    /**
     * Generated once per presenter and written into the CallInfo created by initiateCall.
     */
    private var sessionId: String = UniqueIdGenerator.nextId

    private fun updateDurationDisplay() {
        if (currentSessionVersion) {
            val timeNow = ChatUtils.getCurrentTimeMillis()
            // Example: timeEnd 10,000 and timeNow 75,000 give 65,000 ms, which formatDurationDhms
            // turns into the stored timeCall text.
            val duration = timeNow - timeEnd
            callLog?.timeCall = ChatUtils.formatDurationDhms(duration)
            callLog?.let { CallCache.instance.update(it) }
        } else {
            // startCall never ran, so no duration is recorded, but the record is still updated so
            // the empty value is saved.
            callLog?.timeCall = ""
            callLog?.let { CallCache.instance.update(it) }
        }
    }

    // Auto-reply methods
    fun sendQuickReply(v: Int) {
        // Codes 0 to 3 pick a localized reply that is sent before hanging up; any other code hangs
        // up and closes the screen without sending a reply.
        when (v) {
            0 -> { // "Can't talk now, what's up?"
                val r = ApplicationSingleton.instance.getString(R.string.cant_talk_now_whats_up)
                sendVoiceReply(r)
            }
            1 -> { // "Call you right back"
                val r = ApplicationSingleton.instance.getString(R.string.call_you_right_back)
                sendVoiceReply(r)
            }
            2 -> { // "Call you later"
                val r = ApplicationSingleton.instance.getString(R.string.call_you_later)
                sendVoiceReply(r)
            }
            3 -> { // "Can't talk now"
                val r = ApplicationSingleton.instance.getString(R.string.cant_talk_now)
                sendVoiceReply(r)
            }
            else -> { // Just end call
                // endCall runs first so the hang-up and duration update happen before the
                // notification is cancelled and the view finishes.
                endCall()
                rejectCall()
            }
        }
    }

    private fun sendVoiceReply(r: String) {
        // Send the quick reply text
        VoiceCallManager.instance.sendAnswer(r)
        // rejectCall is not called here, so the screen stays open after a quick reply.
        endCall()
    }

    // Incoming call - user accepted
    fun startCall() {
        view?.showConnecting()

        // Set before the offer is handled, so toggleSpeaker, which needs the value 2, works from
        // this point.
        ApplicationSingleton.sessionVersion = 2

        // Show call notification
        VoiceCallNotifier.getInstance().showCallNotification()

        // Process the offer
        VoiceCallManager.instance.handleRemoteOffer(sessionDescription)

        timeEnd = ChatUtils.getCurrentTimeMillis()
        currentSessionVersion = true

        // Log the call
        callLog?.status = 7
        // No effect if initiateCall has not yet created callLog.
        callLog?.let { CallCache.instance.update(it) }

        view?.updateCallState(ApplicationSingleton.sessionVersion, CallState.instance.isVideoEnabled)
    }

    fun endCall() {
        // Resetting to 1 first means a later handleCallDismissed skips its call-ended branch, and
        // a later initiateCall starts a new call.
        ApplicationSingleton.sessionVersion = 1
        VoiceCallManager.instance.hangUp()
        // Posts a new CallSoundPlayer instance as an event to subscribers on the default bus.
        EventBus.getDefault().post(CallSoundPlayer())
        updateDurationDisplay()
    }

    fun rejectCall() {
        ApplicationSingleton.sessionVersion = 1
        VoiceCallNotifier.getInstance().cancelCallNotification()
        view?.finishCall()
    }

    fun handleCallDismissed() {
        updateDurationDisplay()

        // Only the value 4, which initiateCall sets when it starts a call, sends the call-ended
        // message and refreshes dialogs; resetting to 1 first means a repeated dismissal sends
        // nothing.
        if (ApplicationSingleton.sessionVersion == 4) {
            ApplicationSingleton.sessionVersion = 1
            MessageManager.instance.sendCallEnded(rallavikChat, CallState.instance.isVideoEnabled)
            ChatManager2.ChatDependencies.instance.refreshDialogs()
        }
        // Runs in every case, so the notification is cancelled and the view finished whether or
        // not a message was sent.
        rejectCall()
    }

    // Sets up the call screen and, when no call is active, starts the call
    fun initiateCall() {
        // Uses the cached contact's display name by bare JID and falls back to the chat name when
        // the contact or its name is null.
        val contact = ContactCacheImpl.getInstance().getContact(rallavikChat.remoteJid.getBareJidString())
        view?.setContactName(contact?.displayName ?: rallavikChat.name)

        // A call is started only when the shared value is 1; for any other value only the view
        // state and call log below are set.
        if (ApplicationSingleton.sessionVersion == 1) {
            // No active call - initiate the conversation
            ApplicationSingleton.sessionVersion = 4
            JobSchedulerHelper.startVoiceCall(rallavikChat.id)
            view?.onCallAccepted()
        }

        val callInfoStatus = if (CallState.instance.isVideoEnabled) {
            "video"
        } else {
            "voice"
        }

        view?.updateCallState(ApplicationSingleton.sessionVersion, CallState.instance.isVideoEnabled)

        // Each call to this method creates a new record with status 6 and stores it; later status
        // and duration changes update this instance.
        callLog = CallInfo.create(
            rallavikChat.id,
            rallavikChat.remoteJid,
            6,
            callInfoStatus,
            ChatUtils.getTimestampString(),
            "", sessionId
        )
        ApplicationSingleton.setCurrentKey(rallavikChat.id)
        callLog?.let { CallCache.instance.store(it) }
    }

    fun refreshView() {
        view?.showConnecting()
    }

    fun updateMediaState() {
        // Refreshes only after requestVideoUpgrade has set isVideoShowenCall.
        if (isVideoShowenCall) {
            view?.updateCallState(ApplicationSingleton.sessionVersion, CallState.instance.isVideoEnabled)
        }
    }

    fun toggleSpeaker() {
        if (ApplicationSingleton.sessionVersion == 2) {
            videoEnabled = !videoEnabled
            view?.setSpeakerButton(videoEnabled)
        }
    }

    fun switchCamera() {
        view?.flipCamera()
    }

    fun pauseMedia() {
        VoiceCallManager.instance.toggleMute()
    }

    fun requestVideoUpgrade() {
        // Requires video to be enabled and a shared value other than 4; the flag it sets then lets
        // updateMediaState refresh the view.
        if (CallState.instance.isVideoEnabled && ApplicationSingleton.sessionVersion != 4) {
            isVideoShowenCall = true
            view?.showVideoUpgrade()
        }
    }

    fun showVideoView() {
        view?.showLocalVideo()
    }

    fun resumeCall() {
        VoiceCallManager.instance.switchCamera2()
    }

    fun holdCall() {
        VoiceCallManager.instance.toggleVideo()
    }

    fun onNetworkStateChanged(b: Boolean) {
        // Dismisses only when b is false and the shared value is 3; getting the network back does
        // nothing here.
        if (!b && ApplicationSingleton.sessionVersion == 3) {
            view?.dismissCall()
        }
    }

    fun recordElapsedTime(elapsedTime: String) {
        // Show the elapsed call time in the notification
        VoiceCallNotifier.getInstance().showCallNotificationWithTimer(elapsedTime)
    }
}
