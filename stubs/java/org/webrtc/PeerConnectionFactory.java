// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC is not served): makes text-only PeerConnections.
package org.webrtc;

import java.util.List;

/**
 * Unlike WebRTC's, this needs no prior initialize(), and dispose frees nothing.
 */
public class PeerConnectionFactory {
    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    public void dispose() {}
}
