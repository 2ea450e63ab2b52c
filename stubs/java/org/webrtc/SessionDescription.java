// Stand-in for org.webrtc.SessionDescription (WebRTC is not served): the SDP is carried as text.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(); }

        public static Type fromCanonicalForm(String canonical) { return Type.valueOf(canonical.toUpperCase()); }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
