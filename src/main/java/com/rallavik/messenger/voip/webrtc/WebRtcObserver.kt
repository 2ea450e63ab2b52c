/*
 * Implements PeerConnection.Observer so that each callback writes one info-level line through
 * Logger. Only two callbacks go further, handing ICE connection states and local ICE candidates to
 * the CallSignaling singleton; the others take no action on streams, tracks, data channels or
 * renegotiation. The class is open, so subclasses can override these callbacks.
 */
package com.rallavik.messenger.voip.webrtc

import com.orhanobut.logger.Logger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * Observer for WebRTC events.
 * Logs each event and passes ICE candidates and connection state changes to the signaling layer.
 */
open class WebRtcObserver : PeerConnection.Observer {

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        Logger.i("📞 VoiceCall  │onSignalingChange() called with: signalingState = [$signalingState]")
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        Logger.i("📞 VoiceCall  │onIceConnectionChange() called with: iceConnectionState = [$iceConnectionState]")
        // Report ICE connection state to the signaling layer
        CallSignaling.instance.onIceConnectionStateChanged(iceConnectionState)
    }

    override fun onIceConnectionReceivingChange(b: Boolean) {
        Logger.i("📞 VoiceCall  │onIceConnectionReceivingChange() called with: b = [$b]")
    }

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
        Logger.i("📞 VoiceCall  │onIceGatheringChange() called with: iceGatheringState = [$iceGatheringState]")
    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        Logger.i("📞 VoiceCall  │onIceCandidate() called with: iceCandidate = [$iceCandidate]")
        // Forward the ICE candidate to the signaling layer
        CallSignaling.instance.sendIceCandidate(iceCandidate)
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
        Logger.i("📞 VoiceCall  │onIceCandidatesRemoved() called with: iceCandidates = [$iceCandidates]")
    }

    override fun onAddStream(mediaStream: MediaStream) {
        // Incoming media is only logged; nothing in this class attaches it to a renderer.
        Logger.i("📞 VoiceCall  │onAddStream() called with: mediaStream = [$mediaStream]")
    }

    override fun onRemoveStream(mediaStream: MediaStream) {
        Logger.i("📞 VoiceCall  │onRemoveStream() called with: mediaStream = [$mediaStream]")
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        Logger.i("📞 VoiceCall  │onDataChannel() called with: dataChannel = [$dataChannel]")
    }

    override fun onRenegotiationNeeded() {
        // No new offer is created on renegotiation here; only the log line is written.
        Logger.i("📞 VoiceCall  │onRenegotiationNeeded() called")
    }

    override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
        Logger.i("📞 VoiceCall  │onAddTrack() called with: rtpReceiver = [$rtpReceiver], mediaStreams = [$mediaStreams]")
    }
}
