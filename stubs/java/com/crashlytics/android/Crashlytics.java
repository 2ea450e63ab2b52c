// Stand-in for Crashlytics (com.crashlytics.sdk.android, crash reporting, not served by Maven
// here): the kit that wraps a CrashlyticsCore; it reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) { this.core = core; }

    public static class Builder {
        private CrashlyticsCore core;
        public Builder core(CrashlyticsCore core) { this.core = core; return this; }
        public Crashlytics build() { return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build()); }
    }
}
