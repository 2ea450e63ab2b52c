// Stand-in for Fabric (io.fabric.sdk.android, crash reporting, not served by Maven here): with()
// keeps the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) { this.kits = kits; }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
        return singleton;
    }

    public static boolean isInitialized() { return singleton != null; }

    public List<Kit> getKits() { return kits; }
}
