// Stand-in for org.webrtc.RtpReceiver (WebRTC is not served): an id and nothing else.
package org.webrtc;

public class RtpReceiver {
    private final String id;

    public RtpReceiver(String id) { this.id = id; }

    public String id() { return id; }
}
