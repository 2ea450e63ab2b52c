/*
 * Holds one media item read from a Bundle under the key "extra_folder_album" and passes it to the
 * view; showEntity does nothing until readArguments has stored an item.
 */
package app.presenter

import android.os.Bundle
import app.media.model.MediaItem as MultimediaEntity
import app.media.gallery.ui.view.AlbumDetailView

class AlbumDetailPresenter : BasePresenter<AlbumDetailView>() {

    private var currentEntity: MultimediaEntity? = null

    fun readArguments(args: Bundle?) {
        if (args != null) {
            currentEntity = args.getSerializable("extra_folder_album") as MultimediaEntity
        }
    }

    fun showEntity() {
        currentEntity?.let {
            getView()?.displayEntity(it)
        }
    }
}
