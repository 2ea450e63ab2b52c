/*
 * Reads the shared player's current position, formats it as mm:ss and logs it, without updating
 * any view.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.util.Log
import com.rallavik.messenger.chat.media.AudioController
import java.util.concurrent.TimeUnit

class PlaybackTimerRunnable : Runnable {
    override fun run() {
        val mins = TimeUnit.MILLISECONDS.toMinutes(AudioController.getCurrentPosition().toLong())
        // Seconds are taken modulo 60, so 125000 ms gives 2 minutes and 5 seconds, which is logged
        // as 02:05.
        val secs = TimeUnit.MILLISECONDS.toSeconds(AudioController.getCurrentPosition().toLong()) % 60
        val time = String.format("%02d:%02d", mins, secs)
        Log.i("startPlaying","timer $time")
    }
}
