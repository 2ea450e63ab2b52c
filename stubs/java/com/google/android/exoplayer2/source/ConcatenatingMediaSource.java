/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): ConcatenatingMediaSource; the player stand-in plays the first source. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public final class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public Uri getUri() {
        for (MediaSource source : mediaSources) if (source != null && source.getUri() != null) return source.getUri();
        return null;
    }
}
