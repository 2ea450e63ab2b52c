package com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation

import android.content.pm.ActivityInfo

/** The screen orientation taken while a portrait video plays (DEFAULT: the screen's own). */
enum class PortraitOrientation(val value: Int) {
    DEFAULT(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
}
