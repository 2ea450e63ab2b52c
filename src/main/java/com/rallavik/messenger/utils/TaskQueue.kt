package com.rallavik.messenger.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * A serial background queue: one named thread runs the posted work in order.
 */
class TaskQueue(private val name: String) {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }
    private val pending = mutableListOf<Future<*>>()

    @Synchronized
    fun enqueue(task: Runnable) {
        pending.removeAll { it.isDone }
        pending.add(executor.submit(task))
    }

    fun enqueue(task: () -> Unit) = enqueue(Runnable(task))
    fun post(task: Runnable) = enqueue(task)
    fun postRunnable(task: Runnable) = enqueue(task)
    fun execute(task: Runnable) = enqueue(task)

    /** Drops the work not started yet; a task already running finishes. */
    @Synchronized
    fun cancelAll() {
        pending.forEach { it.cancel(false) }
        pending.clear()
    }

    fun clear() = cancelAll()

    /** Waits until the work posted so far has run, also on an interrupted thread, whose flag stays set. */
    fun drain() {
        val done = executor.submit(Runnable {})
        var interrupted = false
        while (!done.isDone) try { done.get() } catch (e: InterruptedException) { interrupted = true }
        if (interrupted) Thread.currentThread().interrupt()
    }
}
