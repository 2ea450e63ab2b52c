/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): FrameworkMediaDrm: asks the platform MediaDrm whether the scheme is supported. */
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {
    public final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!MediaDrm.isCryptoSchemeSupported(uuid)) throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        return new FrameworkMediaDrm(uuid);
    }
}
