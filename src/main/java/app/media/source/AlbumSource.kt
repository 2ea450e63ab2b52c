package app.media.source

import app.media.model.Album

/** Gives the device's albums; showVideos adds videos to the images. */
interface AlbumSource {
    fun loadAlbums(showVideos: Boolean, callback: (List<Album>) -> Unit)
}
