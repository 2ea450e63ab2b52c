/*
 * Clears the chat background without showing a screen: onCreate stores -1 as the selected
 * background and 0 as the colour, refreshes the wallpaper through ApplicationSingleton, then
 * finishes.
 */
package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences

class NoWallPaperActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneralPreferences.instance.setSelectedBackground(-1)
        GeneralPreferences.instance.setSelectedColor(0)
        ApplicationSingleton.refreshWallpaper()
        finish()

    }
}
