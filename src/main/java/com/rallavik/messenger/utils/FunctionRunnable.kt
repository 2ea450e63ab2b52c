/*
 * Adapts a Kotlin lambda into a Runnable so executors can run it.
 */
package com.rallavik.messenger.utils

internal class FunctionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() = action()
}
