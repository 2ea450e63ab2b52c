/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DefaultLoadControl; buffering is left to the platform player. */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl() {}
}
