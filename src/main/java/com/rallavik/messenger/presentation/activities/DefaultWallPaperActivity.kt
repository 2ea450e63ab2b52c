/*
 * Resets the chat wallpaper to the default with a white colour, tells the application the
 * wallpaper changed, and confirms with a long toast. No layout is set; the activity finishes
 * inside onCreate, so it never stays on screen.
 */
package com.rallavik.messenger.presentation.activities

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences

class DefaultWallPaperActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneralPreferences.instance.setSelectedBackground(R.integer.default_wallpaper)
        GeneralPreferences.instance.setSelectedColor(Color.WHITE)
        ApplicationSingleton.notifyWallpaperChanged()
        Toast.makeText(this, R.string.wallpaperModify, Toast.LENGTH_LONG).show()
        finish()
    }
}
