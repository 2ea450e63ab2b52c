/*
 * Service that reports elapsed call time once per second while it runs. onCreate records a start
 * time and schedules TickTask on a java.util.Timer; each tick posts a message to tickHandler,
 * which computes the time since start and passes the formatted clock to the listener. The listener
 * lives in the companion object, so it is set through start or setListener and outlives any single
 * service instance.
 */
package com.rallavik.messenger.voip

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.utils.ChatUtils
import java.util.Timer
import java.util.TimerTask

/*
    This countup timer takes a time and
    counts up until call ends from that time.
 */
class CountUpTimer : Service() {
    private var startTime: Long = 0
    private val interval = 1000L // 1000ms = 1s
    private var timer: Timer? = null
    /**
     * Handler() binds to the looper of the thread that creates the service, so listener callbacks
     * run there and not on the Timer thread. When sessionVersion is 1 the timer is stopped, but
     * the current tick is still reported.
     */
    private val tickHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (ApplicationSingleton.sessionVersion == 1) {
                stopTimer()
            }
            val finishTime = SystemClock.elapsedRealtime()
            val time: Long = finishTime - startTime
            ChatUtils.formatClock(time)
            listener?.onTimeChanged(ChatUtils.formatClock(time))
        }
    }

    override fun onCreate() {
        super.onCreate()
        startTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping is skipped when sessionVersion is 2, so in that case the timer keeps ticking
        // after the service is destroyed.
        if (ApplicationSingleton.sessionVersion != 2) {
            stopTimer()
        }
    }

    private fun startTimer() {
        startTime = SystemClock.elapsedRealtime()
        timer = Timer()
        timer?.scheduleAtFixedRate(TickTask(), 0, interval)
    }

    private fun stopTimer() {
        tickHandler.removeMessages(1)
        tickHandler.removeMessages(0)
        tickHandler.removeCallbacksAndMessages(null)
        timer?.purge()
        timer?.cancel()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private inner class TickTask : TimerTask() {
        override fun run() {
            this@CountUpTimer.tickHandler.sendMessage(this@CountUpTimer.tickHandler.obtainMessage(1))
        }
    }

    companion object {
        private var listener: CountUpTimerListener? = null

        fun setListener(timerListener: CountUpTimerListener) {
            listener = timerListener
        }

        /**
         * Only stores the listener; it does not start the service.
         */
        fun start(timerListener: CountUpTimerListener) = setListener(timerListener)
    }

    interface CountUpTimerListener {
        fun onTimeChanged(time: String)
    }
}
