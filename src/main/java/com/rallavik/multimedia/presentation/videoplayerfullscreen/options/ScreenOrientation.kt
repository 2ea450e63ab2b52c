package com.rallavik.multimedia.presentation.videoplayerfullscreen.options

import android.content.pm.ActivityInfo

/** The orientation the host screen takes while the video is shown. */
enum class ScreenOrientation(val value: Int) { SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR) }
