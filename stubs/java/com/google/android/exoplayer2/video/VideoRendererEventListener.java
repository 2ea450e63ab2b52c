/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): VideoRendererEventListener. */
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {}
