// Stand-in for org.webrtc.MediaStream (WebRTC is not served): a labelled stream with no media.
package org.webrtc;

public class MediaStream {
    private final String id;

    public MediaStream(String id) { this.id = id; }

    public String getId() { return id; }
}
