/*
 * Catches uncaught exceptions for the whole app, writes the stack trace with device and firmware
 * details to the logger, and flushes the log queue. It tracks the resumed activity through
 * lifecycle callbacks it registers at construction. On a crash it relaunches that activity in a
 * fresh task, unless the same crash already followed a restart, in which case the wrapped default
 * handler takes over. Every path ends by killing the process.
 */
package com.rallavik.messenger.application

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import app.logging.core.Logger
import com.rallavik.messenger.utils.ChatUtils
import java.io.PrintWriter
import java.io.StringWriter

class CrashHandler(
    private val defaultHandler: Thread.UncaughtExceptionHandler,
    private val application: Application
) : Thread.UncaughtExceptionHandler {

    companion object {
        private const val EXTRA_RESTARTED = "appExceptionHandler_restarted"
        private const val EXTRA_LAST_EXCEPTION = "appExceptionHandler_lastException"
    }

    /**
     * Set on resume and cleared on pause, so it is null whenever no activity is in the foreground;
     * a crash at that point is logged and the process is killed without a relaunch.
     */
    private var currentActivity: Activity? = null

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = setCurrentActivity(activity)
            override fun onActivityPaused(activity: Activity)  = setCurrentActivity(null)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    private fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
    }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        val writer = StringWriter()
        exception.printStackTrace(PrintWriter(writer))
        Logger.logError(
            "************ CAUSE OF ERROR ************\n\n" +
            writer.toString() +
            "\n************ DEVICE INFORMATION ***********\n" +
            "Brand: "   + Build.BRAND   + "\n" +
            "Device: "  + Build.DEVICE  + "\n" +
            "Model: "   + Build.MODEL   + "\n" +
            "Id: "      + Build.ID      + "\n" +
            "Product: " + Build.PRODUCT + "\n" +
            "\n************ FIRMWARE ************\n" +
            "SDK: "         + Build.VERSION.SDK_INT    + "\n" +
            "Release: "     + Build.VERSION.RELEASE    + "\n" +
            "Incremental: " + Build.VERSION.INCREMENTAL + "\n"
        )
        ChatUtils.logQueue.drain() // the record is in the day's log before the process ends

        currentActivity?.let { activity ->
            val restarted     = activity.intent.getBooleanExtra(EXTRA_RESTARTED, false)
            // Holds the exception stored by the previous relaunch; on a normal launch the extra is
            // absent and this is null.
            val lastException = activity.intent.getSerializableExtra(EXTRA_LAST_EXCEPTION) as Throwable?

            if (restarted && isSameCrash(exception, lastException)) {
                // Crashing even after restart — let the default handler deal with it
                defaultHandler.uncaughtException(thread, exception)
            } else {
                // Changes the activity's own intent: the flags replace the old task, and the
                // stored exception lets the next crash be compared. For example, a crash on a
                // normal launch restarts the activity, and the same crash again after that restart
                // goes to the default handler.
                val intent = activity.intent.apply {
                    putExtra(EXTRA_RESTARTED, true)
                    putExtra(EXTRA_LAST_EXCEPTION, exception)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.finish()
                activity.startActivity(intent)
            }
        }

        // Reached after both branches and when no activity is resumed.
        Process.killProcess(Process.myPid())
        System.exit(2)
    }

    /**
     * Crashes count as equal when class, top stack frame and message all match; with no earlier
     * exception the result is always false.
     */
    private fun isSameCrash(e: Throwable, lastException: Throwable?): Boolean {
        if (lastException == null) return false
        return e.javaClass           == lastException.javaClass &&
               e.stackTrace[0] == lastException.stackTrace.getOrNull(0) &&
               e.message == lastException.message
    }
}
