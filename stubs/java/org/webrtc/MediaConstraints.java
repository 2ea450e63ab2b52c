// Stand-in for org.webrtc.MediaConstraints (WebRTC is not served): key/value constraints of an offer or answer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike WebRTC's, this holds only the mandatory list, with no optional one.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }

        public String getValue() { return value; }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
        }
        return false;
    }
}
