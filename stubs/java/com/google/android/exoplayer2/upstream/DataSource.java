/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DataSource and its Factory. */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    interface Factory {}
}
