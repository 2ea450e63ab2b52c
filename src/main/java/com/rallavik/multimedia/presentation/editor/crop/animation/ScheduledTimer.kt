/*
 * Drives the same TimerListener callbacks from a single-thread scheduled executor instead of the
 * UI animation system. start records the uptime start, replaces any previous executor and
 * schedules tickTask at once and then at a fixed rate. Each tick either reports interpolated
 * progress or, once the duration has passed, reports onFinish and shuts its executor down.
 * Listener callbacks from ticks therefore run on the executor's thread, not on the thread that
 * called start.
 */
package com.rallavik.multimedia.presentation.editor.crop.animation

import android.os.SystemClock
import android.view.animation.Interpolator

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ScheduledTimer(private val interpolator: Interpolator) : Timer {

    private var executor: ScheduledExecutorService? = null
    private var startTime: Long = 0
    private var running: Boolean = false
    private var duration: Long = 0
    private var listener: TimerListener = ScheduledNoOpListener()
    private val tickTask = Runnable {
        val elapsed = SystemClock.uptimeMillis() - startTime

        // Finishes only once elapsed exceeds duration (or at once for a zero duration), so the last
        // onProgress value can be below 1.
        if (elapsed > duration || duration == 0L) {
            running = false
            listener.onFinish()
            executor?.shutdown()
        } else {
            // For example, with duration 150 and elapsed 66 the raw fraction is 0.44 before
            // interpolation; the min caps interpolators that return values above 1.
            val progress = Math.min(interpolator.getInterpolation(elapsed.toFloat() / duration), 1f)
            listener.onProgress(progress)
        }
    }

    override fun start(duration: Long) {
        if (duration >= 0L) {
            this.duration = duration
        } else {
            // A negative duration selects the 150 ms default; zero makes the first tick finish
            // immediately.
            this.duration = defaultDuration.toLong()
        }
        listener.onStart()
        startTime = SystemClock.uptimeMillis()
        // Shutting down the previous executor stops its periodic ticks, so a restart does not
        // leave two loops reporting to the same listener.
        executor?.shutdown()
        executor = Executors.newSingleThreadScheduledExecutor()
        executor?.scheduleAtFixedRate(tickTask, 0, frameIntervalMs.toLong(), TimeUnit.MILLISECONDS)
    }

    override fun cancel() {
        // onFinish is called here on the caller's thread.
        executor?.shutdown()
        listener.onFinish()
    }

    override fun setListener(animatorListener: TimerListener) {
        listener = animatorListener
    }

    companion object {

        private var frameRate = 30
        /**
         * Computed once when the class loads: 1000 / 30 = 33.33, rounded to a 33 ms tick.
         */
        private val frameIntervalMs: Int = Math.round(1000 / frameRate.toFloat())
        private var defaultDuration = 150
    }

    private class ScheduledNoOpListener : TimerListener {

        override fun onStart() {}

        override fun onFinish() {}

        override fun onProgress(progress: Float) {}
    }
}
