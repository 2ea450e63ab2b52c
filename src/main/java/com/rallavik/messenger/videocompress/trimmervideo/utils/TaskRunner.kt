package com.rallavik.messenger.videocompress.trimmervideo.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs a task on the main thread after a delay in milliseconds (the id only names the task).
 */
object TaskRunner {
    private val handler = Handler(Looper.getMainLooper())

    fun post(id: String, task: () -> Unit, delay: Long) {
        handler.postDelayed(task, delay)
    }
}
