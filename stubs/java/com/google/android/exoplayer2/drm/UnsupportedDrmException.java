/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): UnsupportedDrmException with its reason. */
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    public static final int REASON_INSTANTIATION_ERROR = 2;
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
