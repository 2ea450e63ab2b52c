package com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation

import android.content.pm.ActivityInfo

/** The screen orientation taken while a landscape video plays. */
enum class LandscapeOrientation(val value: Int) {
    SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
}
