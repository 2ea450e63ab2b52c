/*
 * Turns a media picker's activity result into a file path string that is shown through the view.
 * The constructor registers the presenter as the view's result receiver. onActivityResult then
 * checks the request and result codes, asks the view for a cursor on the returned URI, and passes
 * the path from the first row to showMessage. When the codes don't match or the cursor is empty,
 * it calls view.release instead.
 */
package com.rallavik.messenger.presentation.presenters

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.rallavik.messenger.attachment.picker.ActivityResultView
import com.rallavik.messenger.attachment.picker.MediaStoreView

internal class GalleryPickPresenter(private val view: MediaStoreView) : ActivityResultView {

    /**
     * Registration happens at construction, so results reach this presenter even before start is
     * called.
     */
    init {
        view.onResult(this)
    }

    override fun start() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A different request code or any non-OK result, such as a cancel, ends the flow with
        // nothing shown.
        if (requestCode != GalleryPickPresenter.requestCode || resultCode != Activity.RESULT_OK) {
            view.release()
            return
        }

        // A null Intent or a null URI returns here without showing anything.
        val selectedImage = data?.data ?: return

        val mediaStoreImageProjection = arrayOf(MediaStore.Video.Media.DATA)

        val cursor = view.queryMedia(selectedImage, mediaStoreImageProjection)
        // Only the first row is read; an empty cursor is closed before the view is released.
        if (!cursor.moveToFirst()) {
            cursor.close()
            view.release()
            return
        }
        val columnIndex = cursor.getColumnIndex(mediaStoreImageProjection[0])
        val pictureString = cursor.getString(columnIndex)
        cursor.close()

        view.showMessage(pictureString)
    }

    companion object {

        private var requestCode: Int = 3
    }
}
