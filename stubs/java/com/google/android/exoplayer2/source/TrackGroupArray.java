/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): TrackGroupArray. */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public final int length;

    public TrackGroupArray(int length) {
        this.length = length;
    }
}
