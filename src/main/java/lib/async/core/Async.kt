package lib.async.core

import kotlin.concurrent.thread

/** Runs the block on a new background thread. */
fun runAsync(doOnBackground: () -> Unit) {
    thread { doOnBackground() }
}
