/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): Player: states and the event listener the player stand-in calls. */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onPlayerError(Exception error) {}
    }
}
