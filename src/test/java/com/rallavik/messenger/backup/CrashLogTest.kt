package com.rallavik.messenger.backup

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.application.CrashHandler
import com.rallavik.messenger.utils.ChatUtils
import java.io.File
import java.security.Permission
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crash handler the application installs writes the crash into the day's log file. */
@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    /** Runs [crash] while System.exit only records its status (the test's JVM must go on); the statuses. */
    @Suppress("DEPRECATION", "removal")
    private fun withoutExit(crash: () -> Unit): List<Int> {
        val exits = LinkedBlockingQueue<Int>()
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit $status") }
            override fun checkPermission(perm: Permission) {}
        })
        ChatUtils.logQueue.post(Runnable { Thread.sleep(500) })   // the log still busy with earlier lines
        try {
            crash()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        return exits.toList()
    }

    private fun log() = File(ApplicationSingleton.instance.getExternalFilesDir(null), ChatUtils.FileUtils.logFileName)

    @Test
    fun anUncaughtExceptionIsWrittenToTheDaysLog() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is CrashHandler)
        // The handler ends the process with System.exit
        withoutExit { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom in the chat list")) }
        // written by the time the handler ends the process: nothing is waited for here
        assertTrue(log().exists() && log().readText().contains("boom in the chat list"))
        assertTrue(log().readText().contains("CAUSE OF ERROR"))
    }

    @Test
    fun aCrashOnAnInterruptedThreadIsWrittenAndTheHandlerGoesOn() {
        val worker = Thread { Thread.currentThread().interrupt(); throw IllegalStateException("boom on an interrupted worker") }
        assertEquals(listOf(2), withoutExit { worker.start(); worker.join() })   // the handler reached its end
        assertTrue(log().exists() && log().readText().contains("boom on an interrupted worker"))
    }
}
