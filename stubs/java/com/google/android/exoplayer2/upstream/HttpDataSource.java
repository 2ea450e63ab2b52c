/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): HttpDataSource and its Factory. */
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {}
}
