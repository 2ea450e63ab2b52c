/*
 * Drives the album list screen: the toolbar title comes from the gallery config read once at
 * construction, and albums come from the shared media cache, where saveAlbum also records the
 * album that the selection and viewer presenters later read as current.
 */
package app.presenter

import app.gallery.Gallery
import app.gallery.MultimediaConfig
import app.gallery.local.CachedMediaSource as CachedFileSource
import app.media.model.Album
import app.gallery.media.presentation.view.AlbumsView as AlbumView

class AlbumPresenter : BasePresenter<AlbumView>() {

    private var repository: MultimediaConfig

    init {
        repository = Gallery.config
    }

    private fun refreshCurrentAlbum() {
        getView()?.setToolbarTitle(repository.nameUser)
    }

    fun saveAlbum(album: Album) {
        CachedFileSource.instance.setCurrentAlbum(album)
    }

    fun loadAlbums() {

        refreshCurrentAlbum()
        // The albums arrive through a callback, with the config's showVideos flag passed along to
        // the load; an empty result shows the placeholder instead of the list.
        CachedFileSource.instance.loadAlbums(repository.showVideos) { albums ->
            if (!albums.isEmpty()) {
                getView()?.showAlbums(albums)
            } else {
                getView()?.showPlaceholder()
            }
        }
    }
}
