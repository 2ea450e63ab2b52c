/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): PlaybackControlView.VisibilityListener. */
package com.google.android.exoplayer2.ui;

public final class PlaybackControlView {
    private PlaybackControlView() {}

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
