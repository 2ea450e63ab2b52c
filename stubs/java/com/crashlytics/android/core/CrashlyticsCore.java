// Stand-in for CrashlyticsCore (com.crashlytics.sdk.android, crash reporting, not served by Maven
// here): a kit that only remembers whether it was disabled.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) { this.disabled = disabled; }

    public boolean isDisabled() { return disabled; }

    public static class Builder {
        private boolean disabled;
        public Builder disabled(boolean isDisabled) { disabled = isDisabled; return this; }
        public CrashlyticsCore build() { return new CrashlyticsCore(disabled); }
    }
}
