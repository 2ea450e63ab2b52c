package com.rallavik.messenger.application

import com.rallavik.messenger.chat.media.AudioController
import java.io.File

internal class AudioPlaybackRunnable(private val recorder: e.a.a.a, private val file: File) : Runnable {

    /**
     * Calls c() on the dispatcher before the player opens the recorded file.
     */
    override fun run() {
        recorder.c()
        AudioController.setListener(EmptyAudioListener())
        AudioController.preparePlayer(file)
        AudioController.startPlayback()
    }
}
