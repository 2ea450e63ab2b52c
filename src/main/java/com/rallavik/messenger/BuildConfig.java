/**
 * Build constants, as the Android Gradle plugin would generate them for the release build of the
 * "cloud" flavor (the values the code compares against).
 */
package com.rallavik.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallavik.messenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloud";
}
