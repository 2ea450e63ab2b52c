/*
 * videoPath sets the media controller and the source, then hands back the shared VideoSettings,
 * whose chained calls set the background and the preferences read later. When the player is
 * prepared, the listener picks the landscape orientation for videos wider than tall and the
 * portrait one otherwise. It applies that orientation only when the context is an Activity, and
 * starts playback if autoStart was enabled.
 */
package com.rallavik.multimedia.presentation.videoplayerfullscreen

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.core.content.ContextCompat
import com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation.LandscapeOrientation
import com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation.PortraitOrientation

/**
 * Plays one video file centred on a background colour, with the platform's media controls; once the
 * video is ready the screen takes the orientation set for landscape or for portrait videos.
 */
class FullscreenVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val videoView = VideoView(context)
    private val settings = VideoSettings()

    init {
        addView(videoView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Settings are read at prepare time, so calls chained after videoPath still apply; a
        // square video counts as portrait.
        videoView.setOnPreparedListener { player ->
            val orientation = if (player.videoWidth > player.videoHeight) settings.landscape.value else settings.portrait.value
            (context as? Activity)?.requestedOrientation = orientation
            if (settings.autoStart) player.start()
        }
    }

    inner class VideoSettings {
        internal var autoStart = false
        internal var landscape = LandscapeOrientation.SENSOR
        internal var portrait = PortraitOrientation.DEFAULT

        fun enableAutoStart() = apply { autoStart = true }
        /** A colour resource id. */
        fun backgroundColor(colorRes: Int) = apply { setBackgroundColor(ContextCompat.getColor(context, colorRes)) }
        fun landscapeOrientation(orientation: LandscapeOrientation) = apply { landscape = orientation }
        fun portraitOrientation(orientation: PortraitOrientation) = apply { portrait = orientation }
    }

    fun videoPath(path: String): VideoSettings {
        // Each call makes a new MediaController anchored to this frame.
        videoView.setMediaController(MediaController(context).also { it.setAnchorView(this) })
        videoView.setVideoPath(path)
        return settings
    }

    fun stopPlayback() = videoView.stopPlayback()
}
