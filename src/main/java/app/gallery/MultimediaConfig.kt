/*
 * Mutable settings record shared through Gallery.config; a type of -1 means unset, and every
 * Gallery open method rejects it.
 */
package app.gallery

import app.media.loader.ImageLoader
import app.media.model.MediaItem
import app.ui.image.GlideImageLoader
import app.ui.listener.GalleryListener

data class MultimediaConfig(
	var nameUser: String = "",
	var showVideos: Boolean = true,
	var maxSelection: Int = 99,
	var listener: GalleryListener? = null,
	var enableWatermark: Boolean = false,
	val imageLoader: ImageLoader = GlideImageLoader(),
	var selectedPhotos: ArrayList<MediaItem> = ArrayList(),
	var type: Int = -1)
