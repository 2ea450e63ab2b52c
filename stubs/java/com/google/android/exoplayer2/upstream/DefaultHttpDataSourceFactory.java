/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DefaultHttpDataSourceFactory: the user agent and listener for HTTP sources. */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public final String userAgent;
    public final TransferListener listener;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }
}
