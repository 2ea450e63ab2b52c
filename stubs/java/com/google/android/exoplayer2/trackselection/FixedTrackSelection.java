/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): FixedTrackSelection.Factory. */
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection {
    public static final class Factory implements TrackSelection.Factory {}
}
