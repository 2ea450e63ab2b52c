// Stand-in for Fabric's Kit (io.fabric.sdk.android, crash reporting, not served by Maven here).
package io.fabric.sdk.android;

public abstract class Kit {
}
