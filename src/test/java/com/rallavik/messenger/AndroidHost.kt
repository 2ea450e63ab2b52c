package com.rallavik.messenger

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Android's runtime always installs a default uncaught-exception handler, which
 * ApplicationSingleton hands on to its CrashHandler; the JVM under Robolectric has none, so the
 * test run installs one that prints the exception.
 */
class AndroidHost : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught in ${thread.name}: $e") }
        }
    }
}
