/*
 * Schedules a daily inexact alarm at 16:20 that wakes LogFileReceiver, and prunes old chat log
 * files in a background task. scheduleAlarm first cancels any existing alarm and disables the
 * receiver, then re-enables the receiver and registers the repeating alarm. Calling it again
 * therefore replaces the schedule rather than adding a second one.
 */
package com.rallavik.messenger.application

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import java.util.Calendar

object LogFileScheduler {

    private fun cancelAlarm(context: Context) {
        val receiver = ComponentName(context, LogFileReceiver::class.java)
        val pm       = context.packageManager
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

        val alarmIntent  = Intent(context, LogFileReceiver::class.java)
        // Request code 100 and the same intent that scheduleAlarm uses, so this matches the
        // PendingIntent registered there.
        val pendingIntent = PendingIntent.getBroadcast(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    fun scheduleAlarm(context: Context) {
        val now        = Calendar.getInstance()
        val firingCal  = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 16)
            set(Calendar.MINUTE, 20)
            set(Calendar.SECOND, 0)
        }

        cancelAlarm(context)

        // For example, at 17:00 today's 16:20 has passed, so the first firing moves to 16:20
        // tomorrow and cleanup runs now. At 09:00 the alarm fires today and no immediate cleanup
        // runs.
        if (firingCal.before(now)) {
            firingCal.add(Calendar.DAY_OF_MONTH, 1)
            LogCleanupTask().execute() // Firing already passed for today — run immediately
        }

        val receiver = ComponentName(context, LogFileReceiver::class.java)
        val pm       = context.packageManager
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

        val alarmIntent  = Intent(context, LogFileReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Repeats about once a day from the first firing, and RTC_WAKEUP wakes the device if it is
        // asleep.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firingCal.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    }

    private class LogCleanupTask : AsyncTask<Void, Int, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            // Uses the external files directory of the object returned by
            // ApplicationSingleton.isExtensionsEnabled(); a null directory or listing skips
            // cleanup.
            val logDir = ApplicationSingleton.isExtensionsEnabled().getExternalFilesDir(null)
            logDir?.listFiles()?.let { files ->
                val logFiles = files.filterTo(mutableListOf()) { it.isFile }
                // Sorts by path in descending order. The loop then checks only index 5 onward and
                // deletes those files whose name contains "-logs_chat", so with six or fewer files
                // nothing is deleted.
                logFiles.sortDescending()
                // Keep the first five files after sorting; delete older chat logs
                for (i in logFiles.size - 1 downTo 5) {
                    if (logFiles[i].name.contains("-logs_chat")) {
                        logFiles[i].delete()
                    }
                }
            }
            return null
        }
    }

    fun runCleanup() {
        LogCleanupTask().execute()
    }
}
