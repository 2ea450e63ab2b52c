package com.rallavik.messenger.utils

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.orhanobut.logger.Logger

/**
 * Logs the video player's events (PlayerActivity hands it to the player as every kind of listener).
 */
class EventLogger(private val trackSelector: DefaultTrackSelector?) : Player.EventListener, MetadataOutput,
        AudioRendererEventListener, VideoRendererEventListener, MediaSourceEventListener, DefaultDrmSessionManager.EventListener {

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Logger.d("Player state: playWhenReady=%s, state=%s", playWhenReady, stateName(playbackState))
    }

    override fun onPlayerError(error: Exception?) {
        Logger.e(error, "Player error")
    }

    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "?"
    }
}
