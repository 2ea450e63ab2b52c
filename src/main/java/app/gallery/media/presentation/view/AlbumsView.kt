package app.gallery.media.presentation.view

import app.media.model.Album

/** The albums screen as AlbumPresenter drives it (the presenter names it AlbumView). */
interface AlbumsView {
    fun setToolbarTitle(nameUser: String)
    fun showAlbums(albums: List<Album>)
    fun showPlaceholder()
}
