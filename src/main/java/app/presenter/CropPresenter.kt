/*
 * Keeps the media item being cropped and forwards each crop lifecycle event to the view as the
 * matching call; setEntity must run first, since applyCrop and a crop result act only on a stored
 * item.
 */
package app.presenter

import android.net.Uri
import android.os.Bundle
import app.media.model.MediaItem as MultimediaEntity
import app.media.gallery.ui.view.CropView
import java.io.Serializable

class CropPresenter : BasePresenter<CropView>() {

    private var currentEntity: MultimediaEntity? = null

    fun setEntity(bundle: Serializable) {
        currentEntity = bundle as MultimediaEntity

        currentEntity?.let {
            getView()?.displayEntity(it)
        }

    }

    fun onCropStarted() {
        getView()?.showProgress()
    }

    fun onCropCancelled() {
        getView()?.finishCrop()
    }

    fun onCropRetried() {
        getView()?.retryCrop()
    }

    fun applyCrop() {
        currentEntity?.let {
            getView()?.cropEntity(it)
        }
    }

    fun onCropDone() {
        getView()?.showCropDone()
    }

    fun onCropError() {
        getView()?.showCropError()
    }

    fun onCropReset() {
        getView()?.resetCrop()
    }

    fun onCropSaved() {
        getView()?.showCropSaved()
    }

    /**
     * A null uri is ignored; otherwise the stored item's path is replaced by the uri's path before
     * the view shows the result, so later reads of the item see the cropped file.
     */
    fun onUriCropped(uri: Uri?) {
        uri?.let {
            currentEntity?.path = uri.path!!
            getView()?.showCroppedUri(it)
        }
    }

    fun onCropExtras(extras: Bundle?) {
        // The cropped location arrives as a string under "crop_image" and is parsed into a Uri
        // before the same path update runs.
        extras?.let {
            onUriCropped(Uri.parse(it.getString("crop_image")!!))
        }
    }

    fun setCropEnabled(enable: Boolean) {
        getView()?.enableCropping(enable)
    }

    fun showImagePath(imagePath: String) {
        getView()?.showImage(imagePath)
    }
}
