package app.media.gallery.ui.view

import app.media.model.MediaItem
import app.media.permission.MediaTypes

/** A preview page for one item (FragmentPhoto): a video plays in the video view, anything else shows as a picture. */
interface AlbumDetailView {
    fun showVideo(imageDetail: String)
    fun showImage(imageDetail: String)
    fun displayEntity(entity: MediaItem) = if (MediaTypes.isVideo(entity)) showVideo(entity.path) else showImage(entity.path)
}
