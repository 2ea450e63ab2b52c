/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): MediaSource; getUri() is the stand-in's own, read by the player stand-in. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
