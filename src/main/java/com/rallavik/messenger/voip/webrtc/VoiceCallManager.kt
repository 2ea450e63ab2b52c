package com.rallavik.messenger.voip.webrtc

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.voip.VoiceIncomingCallActivity
import com.rallavik.messenger.voip.params.IceCandidateParams
import com.rallavik.messenger.xmpp.MessageSender
import com.orhanobut.logger.Logger
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.util.UUID

/**
 * Owns the peer connection of the current call: makes and answers offers, applies the other side's
 * answer and candidates (through CallSignaling), and tells the screen in CallState how the call goes.
 */
class VoiceCallManager private constructor() {
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var peerConnection: PeerConnection? = null
    /** Whether this side's camera picture is sent. */
    var localVideo = true
        private set
    var frontCamera = true
        private set
    /** An offer rings on the incoming screen: declining it must still tell the caller. */
    private var offered = false

    private val observer = object : WebRtcObserver() {
        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
            super.onIceConnectionChange(iceConnectionState)
            val screen = CallState.instance.signalingEvents ?: return
            when (iceConnectionState) {
                PeerConnection.IceConnectionState.CONNECTED -> mainHandler.post { screen.startCallService() }
                PeerConnection.IceConnectionState.DISCONNECTED -> mainHandler.post { screen.onCallStateChanged() }
                else -> Unit
            }
        }
    }

    private fun constraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", CallState.instance.videoEnabled.toString()))
    }

    private fun newPeerConnection(): PeerConnection {
        peerConnection?.close()
        peerConnection?.dispose()
        return factory.createPeerConnection(emptyList(), observer).also { peerConnection = it }
    }

    /** Outgoing call: a fresh peer connection, then the screen shows the call (and asks for the offer). */
    fun initializeCall() {
        newPeerConnection()
        CallState.instance.signalingEvents?.onCallAccepted()
    }

    fun notifyCallScreenReady() = startOutgoingCall()

    /** The screen of a call already running was opened again. */
    fun notifyCallConnected() {
        CallState.instance.signalingEvents?.onCallAccepted()
    }

    /** Makes the offer, sends it to the other side, and the screen rings. */
    fun startOutgoingCall() {
        val connection = peerConnection ?: newPeerConnection()
        connection.createOffer(object : SdpCallbacks() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                CallSignaling.instance.sendOffer(sdp)
                connection.setLocalDescription(SdpCallbacks(), sdp)
                CallState.instance.signalingEvents?.let { mainHandler.post { it.showCalling() } }
            }
        }, constraints())
    }

    /** An offer came in while no call runs: keep it and open the incoming screen. */
    fun showIncomingCall(chat: RallavikChat, sdp: String) {
        CallState.instance.callId = UUID.randomUUID().toString()
        CallState.instance.remoteOffer = sdp
        CallState.instance.videoEnabled = sdp.contains("m=video")
        offered = true
        val context: Context = ApplicationSingleton.instance
        val intent = Intent(context, VoiceIncomingCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(VoiceIncomingCallActivity.EXTRA_CHAT, chat)
            .putExtra(VoiceIncomingCallActivity.EXTRA_CALL_ID, CallState.instance.callId)
        context.startActivity(intent)
    }

    /** The user took the call: answer the offer. */
    fun handleRemoteOffer(sdp: String) {
        val connection = newPeerConnection()
        CallState.instance.signalingEvents?.showConnecting()
        connection.setRemoteDescription(SdpCallbacks(), SessionDescription(SessionDescription.Type.OFFER, sdp))
        connection.createAnswer(object : SdpCallbacks() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                CallSignaling.instance.sendAnswer(sdp)
                connection.setLocalDescription(SdpCallbacks(), sdp)
            }
        }, constraints())
    }

    /** A quick reply instead of taking the call: sent to the caller as a chat message. */
    fun sendAnswer(text: String) {
        CallState.instance.chat?.let { MessageSender.getInstance().sendText(it, text, null) }
    }

    /** The other side answered. */
    fun applyPendingCandidates(answer: IceCandidateParams) {
        peerConnection?.setRemoteDescription(SdpCallbacks(), SessionDescription(SessionDescription.Type.ANSWER, answer.sdpOffer))
    }

    fun addIceCandidate(candidate: IceCandidateParams) {
        peerConnection?.addIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidateSDP))
    }

    /** The other side hung up. */
    fun closeConnection() {
        release()
        CallState.instance.signalingEvents?.let { mainHandler.post { it.onCallEndedByUser() } }
    }

    /** The other side is busy. */
    fun endCall() {
        release()
        ApplicationSingleton.setSessionVersion(5)
        CallState.instance.signalingEvents?.let { mainHandler.post { it.onCallEndedByUser() } }
    }

    /** This side hangs up: the screen ends the call (and logs it) as when the other side hangs up. */
    fun hangUp() {
        if (peerConnection != null || offered || ApplicationSingleton.getSessionVersion() != 1) CallSignaling.instance.sendBye()
        closeConnection()
    }

    private fun release() {
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        offered = false
        audioManager().isMicrophoneMute = false
    }

    fun toggleMute() {
        val audio = audioManager()
        audio.isMicrophoneMute = !audio.isMicrophoneMute
        CallState.instance.audioEnabled = !audio.isMicrophoneMute
    }

    /** Turns the local camera picture on or off. */
    fun toggleVideo() {
        localVideo = !localVideo
    }

    fun switchCamera2() {
        frontCamera = !frontCamera
    }

    private fun audioManager() = ApplicationSingleton.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Logs failures; the successes that matter are overridden where they are used. */
    private open class SdpCallbacks : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) = Logger.e("VoiceCall create SDP: $error")
        override fun onSetFailure(error: String) = Logger.e("VoiceCall set SDP: $error")
    }

    companion object {
        @get:JvmName("instance")
        val instance = VoiceCallManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
