// Stand-in for org.webrtc.DataChannel (WebRTC is not served): a labelled channel with no transport.
package org.webrtc;

public class DataChannel {
    private final String label;

    public DataChannel(String label) { this.label = label; }

    public String label() { return label; }
}
