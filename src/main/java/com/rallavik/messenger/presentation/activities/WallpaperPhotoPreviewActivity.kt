/*
 * Previews a picked image file and, on confirmation, makes it the custom wallpaper. The path comes
 * from the "path" extra; onCreate loads it with Picasso and wires the Cancel and Set buttons only
 * when the path is non-empty. Setting stores the file, sets the selected background and color to
 * -1, refreshes the wallpaper, posts WallpaperSet and closes.
 */
package com.rallavik.messenger.presentation.activities

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.WallpaperSet
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.ChatUtils
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import java.io.File

class WallpaperPhotoPreviewActivity : BaseActivity() {

    private var filePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_photo_preview)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val wallpaperPhoto = findViewById<ImageView>(R.id.wallpaper_image)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The !! throws if the activity is started without any extras; the intent survives
        // recreation, so the path is read again from it.
        val extras = intent.extras!!
        filePath = extras.getString(EXTRA_FILE_PATH, "")

        // With an empty path neither the image nor the buttons are set up, so only Up or back can
        // leave the screen.
        if (filePath.isEmpty()) {
            return
        }

        val uri = Uri.fromFile(File(filePath))
        Picasso.with(this)
                .load(uri)
                .into(wallpaperPhoto)

        val buttonCancel = findViewById<Button>(R.id.button_cancel)
        val buttonSetWallpaper = findViewById<Button>(R.id.buttonSetWallpaper)
        buttonCancel.setOnClickListener(cancelListener)
        buttonSetWallpaper.setOnClickListener(setWallpaperListener)
    }

    /**
     * Property initializers run during construction, before onCreate, so this listener already
     * exists when it is attached to the button.
     */
    private val setWallpaperListener = View.OnClickListener { view: View ->
        ChatUtils.FileUtils.setWallpaperFile(filePath)
        GeneralPreferences.setSelectedBackground(-1)
        GeneralPreferences.setSelectedColor(-1)
        ApplicationSingleton.refreshWallpaper()

        Toast.makeText(ApplicationSingleton.context, R.string.wallpaperModify, Toast.LENGTH_LONG).show()
        // Posted after the preferences and refresh, so subscribers see the new wallpaper when they
        // handle the event.
        EventBus.getDefault().post(WallpaperSet())
        finish()
    }

    private val cancelListener = View.OnClickListener { view: View ->
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up behaves exactly like the back key here.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_FILE_PATH, filePath)
    }

    companion object {
        private var EXTRA_FILE_PATH = "path"
    }
}
