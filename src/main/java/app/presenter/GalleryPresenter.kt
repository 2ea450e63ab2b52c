package app.presenter

import app.gallery.Gallery
import app.gallery.MultimediaConfig
import app.media.gallery.data.source.CachedFileSource
import app.media.gallery.domain.model.MultimediaEntity
import app.media.permission.MediaTypes
import app.media.gallery.ui.view.GalleryView

class GalleryPresenter : BasePresenter<GalleryView>() {

    private var mediaList = ArrayList<MultimediaEntity>()
    private var settings: MultimediaConfig
    private var multiSelectEnabled = false
    private var isLoaded = false
    /**
     * Applied as each item's alpha on the first onResume only.
     */
    private var thumbnailScale = 0.7f

    init {
        settings = Gallery.config
    }

    private fun bindPhotoViews() {
        // A single item is never bound here; only lists of two or more are.
        if (mediaList.size > 1) {
            for ((i, entity) in mediaList.withIndex()) {
                getView()?.bindPhoto(entity, i)
            }
        }
    }

    private fun tagMediaTypes() {
        // Checks run in order and the first match wins. Items matching none keep their previous
        // title.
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
        getView()?.setMultiSelect(multiSelectEnabled)
    }

    fun loadMedia() {
        val album = CachedFileSource.instance.currentAlbum
        // The cached album's selected items take priority over the configured selection.
        mediaList = if (album != null) {
            ArrayList(album.getImages().filter { it.selected })
        } else {
            settings.selectedPhotos
        }
        tagMediaTypes()
        when (settings.type) {
            0 -> getView()?.showTypeDefault()
            1 -> bindPhotoViews()
            2 -> {
                getView()?.showTypeSingle()
                // Reads index 0, so this branch needs at least one item. An empty list throws.
                if (mediaList[0].title != "image") {
                    getView()?.showNonImageControls()
                }
            }
        }
        getView()?.showMedia(mediaList, settings.nameUser)
    }

    fun onMediaClicked() {
        getView()?.openMediaViewer()
    }

    fun setDescription(index: Int, photoDescription: String) {
        if (!mediaList.isEmpty()) {
            // Ignored on an empty list; otherwise index must be in range.
            mediaList[index].setmBucketName(photoDescription)
        }
    }

     fun onResume() {
        // Runs once per presenter. The cached album is cleared afterwards, so the next loadMedia
        // falls back to settings.selectedPhotos.
        if (!isLoaded) {
            isLoaded = true
            for (entity in mediaList) {
                entity.checked = multiSelectEnabled
                entity.alpha = thumbnailScale
            }
            CachedFileSource.instance.clearCurrentAlbum()
            settings.listener?.onMediaLoaded(mediaList)
            getView()?.showMediaLoaded()
        }
    }

    fun updatePath(newFilePath: String, i: Int) {
        mediaList[i].path = newFilePath
    }

    fun updateToolbar(currentPage: MultimediaEntity) {
        val image = MediaTypes.isImage(currentPage)
        val multiple = mediaList.size > 1
        // Editing is offered only for type 0.
        val edit = settings.type == 0
        val watermark = settings.enableWatermark
        getView()?.setToolbarState(image, multiple, edit, watermark)
    }

    fun onMediaSelected(currentMultimediaEntity: MultimediaEntity) {
        if (MediaTypes.isImage(currentMultimediaEntity)) {
            getView()?.showImageInfo(currentMultimediaEntity)
        }
    }

    fun deleteMedia(entity: MultimediaEntity?) {
        if (entity != null) {
            // The last remaining item is neither removed nor deselected; the viewer is closed
            // instead.
            if (mediaList.size > 1) {
                getView()?.removePhoto(entity)
                entity.selected = false
                bindPhotoViews()
            } else {
                getView()?.finishMediaView()
            }
        }
    }
}
