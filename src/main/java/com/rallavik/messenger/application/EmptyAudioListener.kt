/*
 * Implements the AudioController playback callbacks with empty bodies, so playback can run with
 * nothing reacting to its events.
 */
package com.rallavik.messenger.application

import com.rallavik.messenger.chat.media.AudioController

internal class EmptyAudioListener : AudioController.PlaybackListener {
    override fun onPlaybackStarted() {

    }

    override fun onProgressChanged(playbackProgress: Float, playbackPosition: Int) {

    }

    override fun onPlaybackCompleted() {

    }

    override fun onPlaybackPaused() {

    }
}
