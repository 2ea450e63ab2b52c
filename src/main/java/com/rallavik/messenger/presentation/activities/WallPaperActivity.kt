/*
 * Lets the user pick an image from the gallery and opens it in the wallpaper photo preview.
 * onCreate builds a GalleryPickPresenter with this view and at once starts the gallery pick. The
 * pick result and onResume reach the presenter only after it has been stored through onResult, and
 * are dropped while it is null. queryMedia, showMessage and release are this screen's
 * MediaStoreView callbacks.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.rallavik.messenger.attachment.picker.ActivityResultView
import com.rallavik.messenger.attachment.picker.MediaStoreView
import com.rallavik.messenger.presentation.presenters.GalleryPickPresenter

class WallPaperActivity : BaseActivity(), MediaStoreView {

    /**
     * Set only through onResult, so it stays null until the presenter registers itself.
     */
    private var presenter: ActivityResultView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GalleryPickPresenter(this)
        refreshSession()
    }

    override fun onResult(presenter: ActivityResultView) {
        this.presenter = presenter
    }

    override fun queryMedia(selectedImage: Uri, filePathColumn: Array<String>): Cursor {
        // The !! throws a NullPointerException if the resolver returns no cursor.
        return contentResolver.query(selectedImage, filePathColumn, null, null, null)!!
    }

    override fun showMessage(picturePath: String) {
        val intent = Intent(this, WallpaperPhotoPreviewActivity::class.java)
        intent.putExtra("path", picturePath)
        startActivity(intent)
        // Finishing here means going back from the preview skips this empty picker screen.
        finish()
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    /**
     * The result goes only to the presenter; it is ignored if none has registered.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    fun refreshSession() {
        val loadAlbumIntent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(loadAlbumIntent, pickRequestCode)
    }

    override fun release() {
        finish()
    }

    private companion object {
        private var pickRequestCode = 3
    }
}
