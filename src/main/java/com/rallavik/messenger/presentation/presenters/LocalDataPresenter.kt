/*
 * Loads wallpaper colours on an Anko doAsync background thread and passes them to
 * onPermissionResult on that same thread, and only when a view is attached.
 */
package com.rallavik.messenger.presentation.presenters

import com.rallavik.messenger.attachment.picker.FilePickerPresenter
import com.rallavik.messenger.wallpaper.WallpaperColors
import org.jetbrains.anko.doAsync

class LocalDataPresenter(private val localDataSource: WallpaperColors) : FilePickerPresenter() {

    override fun loadFiles() {
        doAsync {
            val datas = localDataSource.loadColors()
            view?.onPermissionResult(datas)
        }
    }

}
