// Stand-in for org.webrtc.VideoRenderer (WebRTC is not served): frames are plain objects, nothing is drawn.
package org.webrtc;

public class VideoRenderer {
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** Releases a frame nobody rendered; the stand-in holds no native buffer. */
    public static void renderFrameDone(I420Frame frame) {}
}
