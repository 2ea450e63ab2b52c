/*
 * Prepares the viewer that follows album selection. loadMedia fills mediaList from the cached
 * album's selected images, or from the config's selected photos when no album is cached, then tags
 * each item's kind and sets up the view by config type. Later calls edit items in place by index,
 * and onResume hands the list to the config listener once and closes the view.
 */
package app.presenter

import app.gallery.Gallery
import app.gallery.MultimediaConfig
import app.gallery.local.CachedMediaSource as CachedFileSource
import app.media.model.MediaItem as MultimediaEntity
import app.media.permission.MediaTypes
import com.app.gallery.ui.view.ViewerView as GalleryView

class GalleryPresenter : BasePresenter<GalleryView>() {

    private var mediaList = ArrayList<MultimediaEntity>()
    private var settings: MultimediaConfig
    private var multiSelectEnabled = false
    private var isLoaded = false
    /**
     * Copied into every item's alpha in onResume; 0.7 unless setThumbnailScale changes it.
     */
    private var thumbnailScale = 0.7f

    init {
        settings = Gallery.config
    }

    private fun bindPhotoViews() {
        if (mediaList.size > 1) {
            for ((i, entity) in mediaList.withIndex()) {
                getView()?.addThumbnail(entity, i)
            }
        }
    }

    /**
     * The first match wins, in the order image, video, gif; an item matching none keeps its
     * existing title.
     */
    private fun tagMediaTypes() {
        for (i in mediaList.indices) {
            if (MediaTypes.isImage(mediaList[i])) {
                mediaList[i].title = "image"
            } else if (MediaTypes.isVideo(mediaList[i])) {
                mediaList[i].title = "video"
            } else if (MediaTypes.isGif(mediaList[i])) {
                mediaList[i].title = "gif"
            }
        }
    }

    fun setThumbnailScale(scale: Float) {
        thumbnailScale = scale
    }

    fun toggleMultiSelect() {
        multiSelectEnabled = !multiSelectEnabled
        getView()?.updateWatermarkState(multiSelectEnabled)
    }

    fun loadMedia() {
        val album = CachedFileSource.instance.currentAlbum
        mediaList = if (album != null) {
            ArrayList(album.images.filter { it.isSelected })
        } else {
            settings.selectedPhotos
        }
        tagMediaTypes()
        // Type 0 hides the footer, 1 adds a thumbnail per item, and 2 hides adding images plus the
        // description editor unless the first item was tagged "image"; other values change nothing
        // here.
        when (settings.type) {
            0 -> getView()?.hideFooter()
            1 -> bindPhotoViews()
            2 -> {
                getView()?.hideAddImage()
                if (mediaList[0].title != "image") {
                    getView()?.hideEditDescription()
                }
            }
        }
        getView()?.showSlides(mediaList, settings.nameUser)
    }

    fun onMediaClicked() {
        getView()?.showCurrentItem()
    }

    fun setDescription(index: Int, photoDescription: String) {
        if (!mediaList.isEmpty()) {
            mediaList[index].bucketName = photoDescription
        }
    }

     /**
      * The body runs only once per presenter: each item gets the multi-select flag as isChecked
      * and the scale as alpha, the cached album is cleared, and the list goes to the listener if
      * one is set.
      */
     fun onResume() {
        if (!isLoaded) {
            isLoaded = true
            for (entity in mediaList) {
                entity.isChecked = multiSelectEnabled
                entity.alpha = thumbnailScale
            }
            CachedFileSource.instance.clearCurrentAlbum()
            settings.listener?.onFilesSelected(mediaList)
            getView()?.closeWithResult()
        }
    }

    fun updatePath(newFilePath: String, i: Int) {
        mediaList[i].path = newFilePath
    }

    fun updateToolbar(currentPage: MultimediaEntity) {
        val image = MediaTypes.isImage(currentPage)
        val multiple = mediaList.size > 1
        // Editing is offered only for type 0; for example, an image in a two-item list with type 1
        // gives image=true, multiple=true, edit=false.
        val edit = settings.type == 0
        val watermark = settings.enableWatermark
        getView()?.updateMenuVisibility(image, multiple, edit, watermark)
    }

    fun onMediaSelected(currentMultimediaEntity: MultimediaEntity) {
        if (MediaTypes.isImage(currentMultimediaEntity)) {
            getView()?.openEditor(currentMultimediaEntity)
        }
    }

    fun deleteMedia(entity: MultimediaEntity?) {
        if (entity != null) {
            // The item stays in mediaList and only loses its isSelected flag; with one item left
            // the view returns to the album instead.
            if (mediaList.size > 1) {
                getView()?.updateSlide(entity)
                entity.isSelected = false
                bindPhotoViews()
            } else {
                getView()?.returnToAlbum()
            }
        }
    }
}
