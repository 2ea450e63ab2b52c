/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): DefaultDrmSessionManager (2.7 seven-argument constructor). */
package com.google.android.exoplayer2.drm;

import android.os.Handler;
import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps only the scheme, DRM and callback, drops the other arguments and never opens a session.
 */
public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {
    public interface EventListener {}

    public final UUID uuid;
    public final ExoMediaDrm<T> mediaDrm;
    public final MediaDrmCallback callback;

    public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener,
            boolean multiSession) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
    }
}
