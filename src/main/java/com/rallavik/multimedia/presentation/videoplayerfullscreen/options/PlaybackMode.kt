package com.rallavik.multimedia.presentation.videoplayerfullscreen.options

/** DEFAULT: playback starts as soon as the video is ready, with the media controls. */
enum class PlaybackMode { DEFAULT }
