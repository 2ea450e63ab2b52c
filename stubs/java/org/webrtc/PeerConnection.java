// Stand-in for org.webrtc.PeerConnection (WebRTC is not served, it is a device and a media stack):
// no media flows; it writes and reads SDP and ICE candidates as text, keeps the signaling state and
// reports ICE CONNECTED once both descriptions are set, as the real one does after negotiation.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike WebRTC, every callback runs synchronously inside the call that triggers it, on the
 * caller's thread, rather than later on a signaling thread, so observers see each change before
 * the method returns; the ICE servers are stored but never used.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) { this.uri = uri; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;

            Builder(String uri) { this.uri = uri; }

            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(constraints)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        // The answer takes the media lines the offer has.
        MediaConstraints answered = new MediaConstraints();
        answered.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(remoteDescription.description.contains("m=video"))));
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(answered)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Emits one fixed loopback host candidate instead of gathering; its port is 9000 plus
        // |hashCode % 1000|, so 9000 to 9999, e.g. a hashCode of -12345 gives 9345.
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (9000 + Math.abs(sdp.description.hashCode() % 1000)) + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectIfNegotiated();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only the v=0 prefix is checked; the rest of the SDP is not parsed.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("malformed SDP");
            return;
        }
        remoteDescription = sdp;
        setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        connectIfNegotiated();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        // Candidates are only kept for getRemoteCandidates; they never affect the connection
        // state.
        remoteCandidates.add(candidate);
        return true;
    }

    public SessionDescription getLocalDescription() { return localDescription; }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    public List<IceCandidate> getRemoteCandidates() { return remoteCandidates; }

    public IceConnectionState iceConnectionState() { return iceConnectionState; }

    public SignalingState signalingState() { return signalingState; }

    public void close() {
        if (signalingState == SignalingState.CLOSED) return;
        setIceConnectionState(IceConnectionState.CLOSED);
        setSignalingState(SignalingState.CLOSED);
    }

    public void dispose() { close(); }

    private void connectIfNegotiated() {
        if (localDescription != null && remoteDescription != null && iceConnectionState == IceConnectionState.NEW) {
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
            observer.onAddStream(new MediaStream("remote"));
        }
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private String describe(MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ")
                .append(Math.abs(UUID.randomUUID().getMostSignificantBits()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n");
        if (constraints != null && constraints.isTrue("OfferToReceiveVideo")) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }
}
