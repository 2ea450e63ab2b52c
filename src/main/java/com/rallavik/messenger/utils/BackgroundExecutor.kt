/*
 * Runs submitted lambdas on one background thread, so they run one at a time in submission order.
 */
package com.rallavik.messenger.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundExecutor {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun execute(f: () -> Unit) {
        executor.execute(FunctionRunnable(f))
    }
}
