/*
 * Wraps another album source and holds the current album. The shared instance is built from
 * Gallery.context, so a Gallery.Builder must exist before instance is first touched.
 */
package app.gallery.local

import app.gallery.Gallery
import app.media.model.Album
import app.media.source.AlbumSource

class CachedMediaSource(private val source: AlbumSource) : AlbumSource {
	
	companion object {
		@JvmField val instance: CachedMediaSource = CachedMediaSource(LocalMediaSource(Gallery.context))
		fun getInstance(): CachedMediaSource = instance
	}
	
	var currentAlbum: Album? = null
		private set
	
	override fun loadAlbums(showVideos: Boolean, callback: (List<Album>) -> Unit) {
		source.loadAlbums(showVideos) {
			callback(it)
		}
	}
	
	/**
	 * Clears every selection flag before storing the album, so a reopened album starts with
	 * nothing selected.
	 */
	fun setCurrentAlbum(album: Album) {
		for (imageItem in album.images) {
			if (imageItem.isSelected) {
				imageItem.isSelected = false
			}
		}
		
		currentAlbum = album
	}
	
	fun clearCurrentAlbum() {
		currentAlbum = null
	}
}
