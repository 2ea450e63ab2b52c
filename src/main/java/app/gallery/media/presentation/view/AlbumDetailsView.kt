package app.gallery.media.presentation.view

import app.media.model.MediaItem

/** One album's grid as SelectionPresenter drives it (the presenter names it SelectionView). */
interface AlbumDetailsView {
    fun showFileNotFound()
    fun showLimitReached()
    fun openViewer()
    fun updateSelectionCount(count: Int)
    fun finishActionMode()
    fun showImages(images: ArrayList<MediaItem>, folderName: String)
    fun notifyItemChanged(position: Int)
    fun notifyDataChanged()
}
