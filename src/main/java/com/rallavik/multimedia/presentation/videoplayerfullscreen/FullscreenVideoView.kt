package com.rallavik.multimedia.presentation.videoplayerfullscreen

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.core.content.ContextCompat
import com.rallavik.multimedia.presentation.videoplayerfullscreen.options.PlaybackMode
import com.rallavik.multimedia.presentation.videoplayerfullscreen.options.ScreenOrientation

/** Plays one video file centred on a background colour, with the platform's media controls. */
class FullscreenVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val videoView = VideoView(context)
    private val settings = Settings()

    init {
        addView(videoView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        videoView.setOnPreparedListener { if (settings.mode == PlaybackMode.DEFAULT) it.start() }
    }

    inner class Settings {
        /** A colour resource id. */
        var background: Int = 0
            set(value) { field = value; setBackgroundColor(if (value == 0) Color.BLACK else ContextCompat.getColor(context, value)) }
        var orientation: ScreenOrientation? = null
            set(value) { field = value; if (value != null) (context as? Activity)?.requestedOrientation = value.value }
        var mode = PlaybackMode.DEFAULT

        fun reset() {
            background = 0
            mode = PlaybackMode.DEFAULT
        }
    }

    fun load(path: String): Settings {
        videoView.setMediaController(MediaController(context).also { it.setAnchorView(this) })
        videoView.setVideoPath(path)
        return settings
    }

    fun stopPlayback() = videoView.stopPlayback()
}
