/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DefaultRenderersFactory, its extension renderer modes. */
package com.google.android.exoplayer2;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;
}
