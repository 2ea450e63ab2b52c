package app.ui.listener

import app.media.model.MediaItem

/** Receives the items the user sent from the gallery (one interface for every caller). */
fun interface GalleryListener {
    fun onFilesSelected(fileSelected: ArrayList<MediaItem>)
}
