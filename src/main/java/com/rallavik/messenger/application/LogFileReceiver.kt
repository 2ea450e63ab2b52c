package com.rallavik.messenger.application

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of LogFileScheduler's daily alarm: prunes the old chat log files.
 */
class LogFileReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogFileScheduler.runCleanup()
    }
}
