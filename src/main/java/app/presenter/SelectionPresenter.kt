/*
 * Handles taps and long presses on an album's image grid. restoreSelection must run first, because
 * toggleItem only acts on items of the cached album it loads. A tap either makes one item the
 * config's selection and opens the viewer, or, in multi-select mode, updates the count;
 * confirmSelection copies the selection into the config, and cancelSelection empties both lists.
 */
package app.presenter

import app.gallery.Gallery
import app.gallery.MultimediaConfig
import app.gallery.local.CachedMediaSource as CachedFileSource
import app.media.model.Album
import app.media.model.MediaItem as MultimediaEntity
import app.media.listener.MediaListener as SelectionListener
import app.gallery.media.presentation.view.AlbumDetailsView as SelectionView
import java.io.File

class SelectionPresenter : BasePresenter<SelectionView>(), SelectionListener {

    private var repository: MultimediaConfig
    /**
     * Album items currently flagged isSelected, kept in step with those flags by toggleItem.
     */
    private var selectedItems: ArrayList<MultimediaEntity>
    private var currentAlbum: Album? = null
    private var isConfirmed = false

    private var multiSelectEnabled = false

    init {
        repository = Gallery.config
        selectedItems = ArrayList()
    }

    override fun selectItem(item: MultimediaEntity) {
        val file = File(item.path)
        // Missing or zero-length files are rejected before any selection state changes.
        if (!file.exists() || file.length() <= 0) {
            getView()?.showFileNotFound()
            return
        }
        // With maxSelection 3 and three items selected, tapping a fourth returns true without
        // toggling, the size stays 3, and the limit message shows; tapping a selected one removes
        // it, the size drops to 2, and handling continues.
        if (toggleItem(item) && selectedItems.size >= repository.maxSelection) {
            getView()?.showLimitReached()
            return
        }
        // With single selection or outside multi-select mode, the tapped item alone becomes the
        // config's selection and the viewer opens; the toggle above has already flipped its flag.
        if (repository.maxSelection == 1 || !multiSelectEnabled) {
            repository.selectedPhotos.clear()
            repository.selectedPhotos.add(item)
            getView()?.openViewer()
            return
        }
        if (selectedItems.size > 0) {
            getView()?.updateSelectionCount(selectedItems.size)
        } else {
            getView()?.finishActionMode()
        }
    }

    override fun startSelection(item: MultimediaEntity) {
        if (repository.maxSelection == 1) {
            return
        }
        // Only the first long press enters multi-select mode and selects its item; later ones
        // while the mode is on do nothing.
        if (!multiSelectEnabled) {
            multiSelectEnabled = true
            selectItem(item)
        }
    }

    fun restoreSelection() {
        currentAlbum = CachedFileSource.instance.currentAlbum
        currentAlbum?.let { album ->
            getView()?.showImages(album.images, album.albumName)
            // The selection is rebuilt from the album items' flags, in album order.
            selectedItems =ArrayList(album.images.filter { it.isSelected })

            // A restored non-empty selection resumes multi-select mode.
            if (!selectedItems.isEmpty()) {
                getView()?.updateSelectionCount(selectedItems.size)
                multiSelectEnabled = true
            }
        }
    }

    // Flips the matching album item; returns false only when the toggle happened below the selection limit.
    private fun toggleItem(entity: MultimediaEntity): Boolean {
        currentAlbum?.let { album ->
            for ((i, item) in album.images.withIndex()) {
                if (item.timestamp == entity.timestamp) {
                    if (item.isSelected && selectedItems.size >= repository.maxSelection) {
                        item.isSelected = !item.isSelected
                        getView()?.notifyItemChanged(i)
                        selectedItems.remove(item)
                        return true
                    }
                    if (selectedItems.size >= repository.maxSelection) {
                        return true
                    }
                    item.isSelected = !item.isSelected
                    getView()?.notifyItemChanged(i)
                    if (item.isSelected) {
                        selectedItems.add(item)
                        return false
                    } else {
                        selectedItems.remove(item)
                        return false
                    }
                }
            }
        }
        return true
    }

    fun cancelSelection() {
        // After confirmSelection the item flags stay set; either way both lists are emptied and
        // the confirmed state is reset for the next round.
        if (!isConfirmed) {
            selectedItems.forEach { it.isSelected = false }

            repository.selectedPhotos.forEach { it.isSelected = false }

            getView()?.notifyDataChanged()
            multiSelectEnabled = false
        }
        selectedItems.clear()
        repository.selectedPhotos.clear()
        isConfirmed = false
    }

    fun confirmSelection() {
        isConfirmed = true
        // Replaces the config's selection with the current items, opens the viewer and leaves
        // multi-select mode; isConfirmed keeps the next cancelSelection from clearing flags.
        repository.selectedPhotos.clear()
        repository.selectedPhotos.addAll(selectedItems)
        getView()?.openViewer()
        multiSelectEnabled = false
    }
}
