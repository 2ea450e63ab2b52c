package com.rallavik.messenger.videocompress.trimmervideo.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs work items off the main thread after their delay. Items with a non-empty serial run one
 * after another on one thread; the others run in parallel.
 */
object BackgroundWorker {
    private val parallel: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    private val serial: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    fun execute(item: WorkItem) {
        val executor = if (item.serial.isEmpty()) parallel else serial
        executor.schedule(item, item.delay, TimeUnit.MILLISECONDS)
    }

    abstract class WorkItem(val id: String, val delay: Long, val serial: String) : Runnable
}
