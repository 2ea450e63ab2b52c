/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): RandomTrackSelection.Factory. */
package com.google.android.exoplayer2.trackselection;

public final class RandomTrackSelection {
    public static final class Factory implements TrackSelection.Factory {}
}
