/*
 * Log adapter that forwards only INFO and ERROR messages to ChatUtils.logMessage and ignores the
 * tag; isLoggable accepts every level, so all filtering happens in log.
 */
package com.rallavik.messenger.utils

import android.util.Log
import com.orhanobut.logger.LogAdapter

class LogcatLogger : LogAdapter {
    override fun log(level: Int, tag: String?, message: String) {
        when (level) {
            Log.INFO, Log.ERROR -> {
                ChatUtils.logMessage(message)
            }
        }
    }

    override fun isLoggable(level: Int, tag: String?): Boolean {
        return true
    }
}
