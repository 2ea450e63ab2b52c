package com.rallavik.messenger.backup

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.application.CrashHandler
import com.rallavik.messenger.utils.ChatUtils
import java.io.File
import java.security.Permission
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crash handler the application installs writes the crash into the day's log file. */
@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    @Test
    @Suppress("DEPRECATION", "removal")
    fun anUncaughtExceptionIsWrittenToTheDaysLog() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is CrashHandler)
        // The handler ends the process with System.exit; the test's JVM must go on.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: Permission) {}
        })
        ChatUtils.logQueue.post(Runnable { Thread.sleep(500) })   // the log still busy with earlier lines
        try {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom in the chat list"))
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        val log = File(ApplicationSingleton.instance.getExternalFilesDir(null), ChatUtils.FileUtils.logFileName)
        // written by the time the handler ends the process: nothing is waited for here
        assertTrue(log.exists() && log.readText().contains("boom in the chat list"))
        assertTrue(log.readText().contains("CAUSE OF ERROR"))
    }
}
