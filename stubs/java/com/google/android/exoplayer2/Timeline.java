/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): Timeline: one window per prepared source. */
package com.google.android.exoplayer2;

public class Timeline {
    private final boolean empty;
    private final boolean seekable;

    public Timeline(boolean empty, boolean seekable) {
        this.empty = empty;
        this.seekable = seekable;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = seekable;
        return window;
    }

    public static final class Window {
        public boolean isSeekable;
    }
}
