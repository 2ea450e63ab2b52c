/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DefaultSsChunkSource. */
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}
    }
}
