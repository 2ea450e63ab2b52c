/*
 * Screen calls for a slide viewer: slides with a user name, thumbnails at given positions, hiding
 * the footer, add and description controls, opening the editor and leaving with a result or back
 * to the album.
 */
package com.app.gallery.ui.view

import app.media.model.MediaItem

/** The viewer as GalleryPresenter drives it (the presenter names it GalleryView). */
interface ViewerView {
    fun addThumbnail(multimediaEntity: MediaItem, position: Int)
    fun hideFooter()
    fun hideAddImage()
    fun hideEditDescription()
    fun showSlides(multimediaEntities: ArrayList<MediaItem>, nameUser: String)
    fun showCurrentItem()
    fun closeWithResult()
    /**
     * Sets all four menu actions in one call: edit, delete, send to profile and watermark.
     */
    fun updateMenuVisibility(editVisible: Boolean, deleteVisible: Boolean, sendToProfileVisible: Boolean, watermarkVisible: Boolean)
    fun openEditor(currentMultimediaEntity: MediaItem)
    fun updateSlide(multimediaEntity: MediaItem)
    fun returnToAlbum()
    fun updateWatermarkState(state: Boolean)
}
