/*
 * Sets up a RecyclerView as a spaced media grid and supplies its MediaAdapter. The calls are
 * expected in order: setColumns creates the layout manager and picks the column counts,
 * setListener builds the adapter, and updateImages fills the adapter and attaches it. If
 * updateImages runs before the other two, it has no adapter or layout manager to work on.
 */
package app.media.adapter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.gallery.R.dimen as ContactsView
import app.gallery.Gallery
import app.gallery.MultimediaConfig
import app.media.listener.MediaListener
import app.media.model.MediaItem
import com.rallavik.multimedia.presentation.ui.GridSpacingItemDecoration

class MediaGridHelper(private val recyclerView: RecyclerView) {

    private var spacingDecoration: GridSpacingItemDecoration? = null
    var adapter: MediaAdapter? = null
        private set

    private var layoutManager: GridLayoutManager? = null
    private var spanCount = 0
    private var gridColumns = 0

    private val mediaProvider: MultimediaConfig = Gallery.config
    private val context = recyclerView.context

    private fun applyGridSpan(columns: Int) {
        // The old decoration is removed first so that spacing is not added twice when the span
        // changes.
        spacingDecoration?.also { recyclerView.removeItemDecoration(it) }
        spacingDecoration = GridSpacingItemDecoration(
            columns,
            context.resources.getDimensionPixelSize(ContactsView.item_padding),
            false
        )
        spacingDecoration?.let { recyclerView.addItemDecoration(it) }
        layoutManager?.spanCount = columns
    }

    fun setColumns(type: Int) {
        // Type 1 gives 2 columns at once and 4 after updateImages. Any other type gives 4 columns,
        // then 6.
        gridColumns = if (type == 1) 4 else 6
        spanCount = if (type == 1) 2 else 4
        layoutManager = GridLayoutManager(context, spanCount).also {
            recyclerView.layoutManager = it
        }
        recyclerView.setHasFixedSize(true)
        applyGridSpan(spanCount)
    }

    fun setListener(listener: MediaListener) {
        adapter = MediaAdapter(mediaProvider.imageLoader, listener)
    }

    fun updateImages(listImages: ArrayList<MediaItem>) {
        adapter?.setMultimediaEntities(listImages)
        // When maxSelection is 1, any leftover selection is cleared as new items arrive.
        if (Gallery.config.maxSelection == 1) adapter?.clearSelection()
        applyGridSpan(gridColumns)
        recyclerView.adapter = adapter
    }
}
