package com.rallavik.messenger.utils

import android.util.Log
import f.i.a.f_2
import helpers.FileHelper

class LogcatLogger : f_2 {
    /**
     * Only INFO and ERROR levels reach the file log; the tag is ignored.
     */
    override fun a(level: Int, tag: String?, message: String) {
        when (level) {
            Log.INFO, Log.ERROR -> {
                FileHelper.logError(message)
            }
        }
    }

    /**
     * Every level and tag is accepted.
     */
    override fun a(level: Int, tag: String?): Boolean {
        return true
    }
}
