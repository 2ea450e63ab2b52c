package com.rallavik.messenger.presentation.activities

import android.app.SharedElementCallback
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.events.WallpaperSet
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.fragments.WallpaperPreviewFragment
import org.greenrobot.eventbus.EventBus

class WallpaperPreviewActivity : BaseActivity() {

    /**
     * This one-element array is replaced in onCreate before the adapter reads its size.
     */
    private var wallpaperColors = IntArray(1)
    private var currentFragment: WallpaperPreviewFragment? = null

    private var currentPosition = 0
    private var startingPosition: Int = 0
    private var returningFromTransition = false

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_preview)

        // Postpone the shared element enter transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition()
        }

        toolbar = findViewById(R.id.toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared elements pair by transition name, so the calling screen has to use "toolbar"
            // for its toolbar too.
            toolbar.transitionName = "toolbar"
        }
        setSupportActionBar(toolbar)

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When the user swipes between items in the pager, we must update the shared
            // element that is being transitioned into or out of... they need to be setup
            // while handling the return transition.
            setEnterSharedElementCallback(object : SharedElementCallback() {
                override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                    // This is only true after finishAfterTransition. On enter, the default mapping
                    // is left unchanged.
                    if (returningFromTransition) {
                        // If the fragment or its view is not available, we cancel the
                        // shared element transition.
                        var sharedElement = currentFragment?.getVisibleAlbumImage()
                        if (sharedElement == null) {
                            // Clearing both collections drops every shared element, so the exit
                            // runs as a plain transition.
                            names.clear()
                            sharedElements.clear()
                        } else if (startingPosition != currentPosition) {
                            // If the user has swiped to a different ViewPager page, then
                            // we need to remove the old shared element from being
                            // transitioned and use the new shared element as the
                            // transitioning.
                            names.clear()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                names.add(sharedElement.transitionName)
                                sharedElements.clear()
                                sharedElements[sharedElement.transitionName] = sharedElement
                                // The toolbar stays shared along with the image of the page that
                                // is shown now.
                                sharedElements[toolbar.transitionName] = toolbar
                            }
                        }
                    }
                }
            })
        }

        // Retrieve the starting position passed as an extra and restore the current
        // page. We use the positions to set the current ViewPager item.
        startingPosition = intent.getIntExtra(
                EXTRA_STARTING_ALBUM_POSITION, 0)
        // After recreation, the saved page wins. startingPosition is still read from the intent,
        // so the return check compares against the page that was first opened.
        currentPosition = if (savedInstanceState == null) {
            startingPosition
        } else {
            savedInstanceState.getInt(
                    STATE_CURRENT_PAGE_POSITION)
        }

        // Load the wallpaper colors and populate the view pager.
        val ta = resources.obtainTypedArray(R.array.wallpaper_colors)
        // The array length sets the page count. An entry that is not a color becomes 0.
        wallpaperColors = IntArray(ta.length()) { ta.getColor(it, 0) }
        // Recycled only after every color has been copied out, because the TypedArray cannot be
        // read after this call.
        ta.recycle()

        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = WallpaperPagerAdapter(supportFragmentManager)
        // Set after the adapter so the page exists. A saved index beyond the page count is clamped
        // by ViewPager.
        pager.currentItem = currentPosition
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Kept current for the set button, the saved state and the result returned to the
                // caller.
                this@WallpaperPreviewActivity.currentPosition = position
            }
        })

        val buttonCancel = findViewById<Button>(R.id.button_cancel)
        val buttonSetWallpaper = findViewById<Button>(R.id.buttonSetWallpaper)
        buttonCancel.setOnClickListener(backListener)
        buttonSetWallpaper.setOnClickListener(setWallpaperListener)

    }

    private val setWallpaperListener = View.OnClickListener { view: View ->
        GeneralPreferences.setSelectedColor(wallpaperColors[currentPosition])
        ApplicationSingleton.refreshWallpaper()

        Toast.makeText(ApplicationSingleton.context, R.string.wallpaperModify, Toast.LENGTH_LONG).show()
        EventBus.getDefault().post(WallpaperSet())
        finish()
    }

    private val backListener = View.OnClickListener { view: View ->
        onBackPressed()
    }

    override fun finishAfterTransition() {
        /*
         * Prepare the shared element transition back to the originating Activity/Fragment.
         */
        returningFromTransition = true
        val data = Intent()

        // Report the starting and the current page so the caller can map the
        // shared element of the page that is shown now.
        data.putExtra(EXTRA_STARTING_ALBUM_POSITION, startingPosition)
        data.putExtra(EXTRA_CURRENT_ALBUM_POSITION, currentPosition)
        // The result is set before super finishes the activity, so the caller receives both
        // positions.
        setResult(RESULT_OK, data)

        super.finishAfterTransition()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CURRENT_PAGE_POSITION, currentPosition)
    }

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private inner class WallpaperPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Each page gets its own index plus the starting index.
            return WallpaperPreviewFragment.newInstance(position, startingPosition)
        }

        override fun getCount(): Int {
            return wallpaperColors.size
        }

        /**
         * Here we track which [WallpaperPreviewFragment] is the currently shown page.
         * This is necessary in order to carry out the proper Activity/Fragment
         * scene transition.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, fragment: Any) {
            super.setPrimaryItem(container, position, fragment)
            // The cast holds because getItem only ever creates WallpaperPreviewFragment. This
            // keeps the visible page available to the shared element callback.
            currentFragment = fragment as WallpaperPreviewFragment
        }
    }

    companion object {

        // A key for passing the index of the starting page.
        private val EXTRA_STARTING_ALBUM_POSITION = "extra_starting_item_position"

        // A key for passing the index of the current page.
        private val EXTRA_CURRENT_ALBUM_POSITION = "extra_current_item_position"

        // A key for storing the index of the currently selected page.
        private val STATE_CURRENT_PAGE_POSITION = "state_current_page_position"
    }

}
