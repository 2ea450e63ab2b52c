/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DataSpec: the URI of the data to read. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
