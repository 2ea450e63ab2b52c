package com.rallavik.messenger.application

import com.rallavik.messenger.chat.media.AudioController
import java.io.File

internal class AudioPlaybackRunnable(private val recorder: be.tarsos.dsp.AudioDispatcher, private val file: File) : Runnable {

    /**
     * Stops the dispatcher before the player opens the recorded file.
     */
    override fun run() {
        recorder.stop()
        AudioController.setListener(EmptyAudioListener())
        AudioController.preparePlayer(file)
        AudioController.startPlayback()
    }
}
