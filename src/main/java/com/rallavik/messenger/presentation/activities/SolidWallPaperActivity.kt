/*
 * Shows a grid of solid colours and opens a preview screen for the tapped one with a
 * shared-element transition. The colours are loaded by a LocalDataPresenter over WallpaperColors
 * and delivered back through onPermissionResult, which stores them and attaches the adapter. Each
 * swatch carries its colour as background, tag and transition name. When the preview returns,
 * onActivityReenter scrolls to the colour reached there and holds the enter transition for one
 * frame. The exit SharedElementCallback then remaps the shared element to the swatch with that
 * colour. The screen finishes when a WallpaperSet event arrives on EventBus.
 */
package com.rallavik.messenger.presentation.activities

import android.app.SharedElementCallback
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.attachment.picker.FilePickerPresenter
import com.rallavik.messenger.attachment.picker.PermissionResultListener
import com.rallavik.messenger.chat.events.WallpaperSet
import com.rallavik.messenger.presentation.presenters.LocalDataPresenter
import com.rallavik.messenger.ui.components.GridRecyclerView
import com.rallavik.messenger.wallpaper.WallpaperColors
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SolidWallPaperActivity : BaseActivity(), PermissionResultListener {

    /**
     * Created once, but only attached to the recycler after the colours arrive.
     */
    private val adapter = WallpaperAdapter()
    /**
     * View holders index this array, not the adapter's copy; after onPermissionResult both refer
     * to the same array.
     */
    private var colors = intArrayOf()
    private lateinit var toolbar: Toolbar
    private lateinit var recycler: GridRecyclerView
    private lateinit var presenter: FilePickerPresenter
    private var sharedElementCallback: SharedElementCallback? = null
    /**
     * Blocks a second launch from fast repeated taps; set in onClick and cleared in onResume, so
     * taps work again after returning.
     */
    private var clickPending = false
    /**
     * Written in onActivityReenter and consumed, then nulled, by onMapSharedElements, so each
     * return remaps at most once.
     */
    private var reenterExtras: Bundle? = null

    override fun onActivityReenter(resultCode: Int, data: Intent) {

        this.reenterExtras = Bundle(data.extras)
        // The ?: -1 fallback only applies to a null bundle, and the bundle was just assigned; a
        // missing key reads as 0 from getInt.
        val startingPosition = reenterExtras?.getInt(EXTRA_STARTING_ITEM_POSITION) ?: -1
        val currentPosition = reenterExtras?.getInt(EXTRA_CURRENT_ITEM_POSITION) ?: -1
        // Example: the preview started at 2 and ended at 5, so the grid scrolls to 5 and that
        // swatch is laid out before elements are mapped.
        if (startingPosition != currentPosition) {
            recycler.scrollToPosition(currentPosition)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Postpone the shared element enter transition.
            postponeEnterTransition()
            // Postponing until the next pre-draw gives the scroll a layout pass, so the target
            // swatch exists when the transition starts.
            recycler.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removing the listener first makes this run for one frame only; returning
                    // true lets that frame draw.
                    recycler.viewTreeObserver.removeOnPreDrawListener(this)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition()
                    }
                    return true
                }
            })
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solid_color)

        toolbar = findViewById(R.id.toolbar)
        recycler = findViewById(R.id.recyclerViewColors)
        // The presenter reports back through this activity's onPermissionResult, so the recycler
        // must already be found before loadFiles runs.
        presenter = LocalDataPresenter(WallpaperColors(this))
        presenter.setView(this)
        presenter.loadFiles()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementCallback = object : SharedElementCallback() {
                override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {

                    // When both positions are equal, nothing is touched and the framework's
                    // default mapping by transition name stays.
                    if (reenterExtras != null) {
                        val bundle = reenterExtras!!
                        val startingPosition = bundle.getInt(EXTRA_STARTING_ITEM_POSITION)
                        val currentPosition = bundle.getInt(EXTRA_CURRENT_ITEM_POSITION)
                        if (startingPosition != currentPosition) {

                            // If startingPosition != currentPosition the user moved to another color
                            // in the preview. We must update the shared element so that the correct
                            // one falls into place.
                            val newTransitionName = colors[currentPosition].toString()
                            // bind stores the colour Int as the tag, so this matches a swatch by
                            // colour; if that swatch is not attached, the default mapping is kept.
                            val newSharedElement = recycler.findViewWithTag<View>(colors[currentPosition])
                            if (newSharedElement != null) {
                                names.clear()
                                names.add(newTransitionName)
                                sharedElements.clear()
                                sharedElements.put(newTransitionName, newSharedElement)
                                // The toolbar is added back because the map was cleared just
                                // above.
                                sharedElements.put(toolbar.transitionName, toolbar)
                            }
                        }
                        reenterExtras = null
                    }
                }
            }
            setExitSharedElementCallback(sharedElementCallback)
            // Matches the name paired with the toolbar in onClick.
            toolbar.transitionName = "toolbar"
        }

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        clickPending = false
    }

    /**
     * Delivered on the main thread; closing the picker once a wallpaper is applied returns the
     * user past it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWallpaperSet(wallpaperSet: WallpaperSet) {
        finish()
    }

    override fun onPermissionResult(colors: IntArray) {
        // Stored before posting so view holders bind from the same array the adapter counts.
        this.colors = colors
        // The presenter may call back off the main thread, so adapter changes are posted to the UI
        // thread.
        runOnUiThread {
            adapter.setColors(this.colors)
            recycler.adapter = adapter
        }
    }

    /**
     * Keeps its own array reference only for getItemCount; binding reads the activity's colors.
     */
    private inner class WallpaperAdapter : RecyclerView.Adapter<WallpaperViewHolder>() {

        private var colors: IntArray = intArrayOf()

        fun setColors(colors: IntArray) {
            this.colors = colors
        }

        override fun getItemCount(): Int {
            return colors.size
        }

        override fun onBindViewHolder(vh: WallpaperViewHolder, position: Int) {
            vh.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_wallpaper_grid, parent, false)
            return WallpaperViewHolder(view)
        }

    }

    private inner class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val swatch = itemView.findViewById<View>(R.id.item_solid_wallpaper)

        /**
         * Remembered at bind time so onClick knows which item was tapped.
         */
        private var position = 0

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * One colour value serves three purposes: background, transition name as a decimal string
         * (0xFFFF0000 becomes "-65536"), and tag for findViewWithTag.
         */
        fun bind(p: Int) {
            swatch.setBackgroundColor(colors[p])
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                swatch.transitionName = colors[p].toString()
            }
            swatch.tag = colors[p]
            position = p
        }

        /**
         * Only the starting position is sent; the current position comes back in the result data
         * read on re-entry.
         */
        override fun onClick(view: View) {
            val startIntent = Intent(this@SolidWallPaperActivity, WallpaperPreviewActivity::class.java)
            startIntent.putExtra(EXTRA_STARTING_ITEM_POSITION, position)
            if (!clickPending) {
                clickPending = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The swatch and the toolbar travel together, under the names set in bind and
                    // onCreate.
                    val transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this@SolidWallPaperActivity,
                            Pair.create(view, view.transitionName),
                            Pair.create(toolbar as View, toolbar.transitionName)
                    )
                    startActivity(startIntent, transitionActivityOptions.toBundle())
                } else {
                    startActivity(startIntent)
                }
            }
        }
    }

    /**
     * Keys for the positions passed to the preview and read back from its result intent.
     */
    companion object {
        const val EXTRA_STARTING_ITEM_POSITION = "extra_starting_item_position"
        const val EXTRA_CURRENT_ITEM_POSITION = "extra_current_item_position"
    }
}
