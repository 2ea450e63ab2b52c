/*
 * Implements CropView for CropPresenter. The activity finds its views, attaches itself and hands
 * the presenter the MediaItem from the intent. From then on the presenter calls the view methods
 * here, and each one either changes the screen or answers with the next presenter call
 * (showImagePath, onCropSaved, onUriCropped, onCropDone, onCropReset). The cropping itself runs in
 * cropEntity on the calling thread: it decodes the item's file, cuts the centred square and writes
 * it as a new JPEG picture file. originalPath is the only state shared between calls; it is kept
 * so an error can reload the untouched image.
 */
package com.rallavik.multimedia.presentation.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.gallery.Ids
import app.gallery.Strings
import app.media.gallery.ui.view.CropView
import app.media.model.MediaItem
import app.media.permission.MediaTypes
import app.presenter.CropPresenter
import com.app.gallery.R
import java.io.File
import java.io.FileOutputStream

/**
 * Crops a gallery picture to its centred square (the crop frame) and returns the new file's path
 * as the "file_path" extra with RESULT_OK; back returns RESULT_CANCELED and leaves the item as it was.
 */
class EditImageActivity : AppCompatActivity(), CropView {

    private val presenter = CropPresenter()
    private lateinit var cropImageView: ImageView
    private lateinit var buttonDone: Button
    private lateinit var originalPath: String

    companion object {
        /**
         * The item travels as a Serializable extra under "extra_folder_album". onCreate reads it
         * back with !!, so starting this screen without it crashes in onCreate.
         */
        fun launch(activity: Activity, item: MediaItem, requestCode: Int) = activity.startActivityForResult(
            Intent(activity, EditImageActivity::class.java).putExtra("extra_folder_album", item), requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery_edit_image)
        setTitle(Strings.edit_multimedia)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        cropImageView = findViewById(Ids.cropImageView)
        buttonDone = findViewById(Ids.buttonDone)
        buttonDone.setOnClickListener {
            presenter.onCropStarted()
            presenter.applyCrop()
        }
        // attachView runs after both views are found and before setEntity, so any view callback
        // that setEntity leads to can already use them.
        presenter.attachView(this)
        presenter.setEntity(intent.getSerializableExtra("extra_folder_album")!!)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        presenter.onCropCancelled()
        return true
    }

    override fun displayEntity(entity: MediaItem) {
        originalPath = entity.path
        presenter.showImagePath(entity.path)
    }

    override fun showImage(imagePath: String) {
        // bitmap is null when the path is not a regular file or does not decode; the image view is
        // then cleared and cropping is disabled.
        val bitmap = File(imagePath).takeIf { it.isFile }?.inputStream()?.use { BitmapFactory.decodeStream(it) }
        cropImageView.setImageBitmap(bitmap)
        presenter.setCropEnabled(bitmap != null)
    }

    override fun enableCropping(enable: Boolean) {
        buttonDone.isEnabled = enable
    }

    override fun showProgress() = enableCropping(false)

    override fun cropEntity(entity: MediaItem) {
        try {
            val source = File(entity.path).inputStream().use { BitmapFactory.decodeStream(it) } ?: throw IllegalStateException("Unreadable image ${entity.path}")
            // For a 60x40 picture, side is 40 and the square starts at x (60-40)/2 = 10, y 0. An
            // odd difference rounds down, so 61x40 also starts at x 10.
            val side = minOf(source.width, source.height)
            val cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
            val file = MediaTypes.createPictureFile()
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            presenter.onCropSaved()
            presenter.onUriCropped(Uri.fromFile(file))
        } catch (e: Exception) {
            presenter.onCropError()
        }
    }

    override fun showCropSaved() = Toast.makeText(this, Strings.edit_image_saving, Toast.LENGTH_SHORT).show()

    override fun showCroppedUri(uri: Uri) {
        setResult(Activity.RESULT_OK, Intent().putExtra("file_path", uri.path))
        presenter.onCropDone()
    }

    override fun showCropDone() = finish()

    override fun showCropError() {
        Toast.makeText(this, Strings.error_album_multimedia, Toast.LENGTH_SHORT).show()
        presenter.onCropReset()
    }

    override fun resetCrop() = presenter.showImagePath(originalPath)

    override fun retryCrop() = presenter.applyCrop()

    override fun finishCrop() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
