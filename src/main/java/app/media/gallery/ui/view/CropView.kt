/*
 * Screen calls a crop flow needs: showing an item or an image path, progress, each crop outcome
 * (done, saved, error, retry, reset), the cropped Uri and the cropping switch.
 */
package app.media.gallery.ui.view

import android.net.Uri
import app.media.model.MediaItem

/** The crop screen as CropPresenter drives it. */
interface CropView {
    fun displayEntity(entity: MediaItem)
    fun showProgress()
    fun finishCrop()
    fun retryCrop()
    fun cropEntity(entity: MediaItem)
    fun showCropDone()
    fun showCropError()
    fun resetCrop()
    fun showCropSaved()
    fun showCroppedUri(uri: Uri)
    fun enableCropping(enable: Boolean)
    fun showImage(imagePath: String)
}
