/*
 * Shows one media item fetched by a SecretsPresenter and removes its temp files when the screen
 * closes. onCreate binds the toolbar views, reads the MEDIA_ID extra, registers the presenter as a
 * lifecycle observer, attaches this view and calls bindToChat with that id. The presenter then
 * calls back to show an image, a captioned image or a video, to set the progress bar and its text,
 * or to close. EventBus events arrive only between onResume and onPause, and DeleteMessages is
 * passed on to the presenter. onDestroy posts UpdateMessageSelfDestruction, detaches the presenter
 * and deletes the temp files written for video.
 */
package com.rallavik.messenger.chat.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.events.UpdateMessageSelfDestruction
import com.rallavik.messenger.chat.view.MediaPreviewView
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.presenters.SecretsPresenter
import com.rallavik.multimedia.presentation.ui.TouchImageView
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.multimedia.presentation.videoplayerfullscreen.FullscreenVideoView
import com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation.LandscapeOrientation
import com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation.PortraitOrientation
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SecretViewActivity : BaseActivity(), MediaPreviewView {

    private lateinit var toolbar: Toolbar
    private lateinit var imgDisplay: TouchImageView
    private lateinit var progressBarToolbar: ProgressBar
    private lateinit var descriptionTextView: TextView
    private lateinit var textCounts: TextView

    private lateinit var fullscreenVideoView: FullscreenVideoView

    private lateinit var id: String

    /**
     * Temp files written by showImageBytes, kept so that onDestroy can delete them once the screen
     * is gone.
     */
    private val tempVideoFiles = mutableListOf<File>()

    /**
     * Created on first use, which is the addObserver call in onCreate.
     */
    private val presenter by lazy { SecretsPresenter() }

    override fun close() {
        finish()
    }

    /**
     * Sets only the bar's maximum, while showDownloadProgress sets the current value: with a max
     * of 10, a progress of 3 fills 30% of the bar.
     */
    override fun setProgress2(max: Int) {
        runOnUiThread { progressBarToolbar.max = max }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun messagesDeleted(event: DeleteMessages) {
        presenter.onMessagesDeleted(event.messages)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_full_screen)
        progressBarToolbar = findViewById(R.id.toolbar_progress_bar)
        toolbar = findViewById(R.id.toolbar)
        textCounts = findViewById(R.id.textCount)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        id = intent.getStringExtra("MEDIA_ID")

        // Added before setView and bindToChat, so the presenter follows this activity's lifecycle
        // from the start.
        lifecycle.addObserver(presenter)
        presenter.setView(this)
        presenter.bindToChat(id)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every destroy, before the presenter is detached, including when the presenter
        // itself called close.
        EventBus.getDefault().post(UpdateMessageSelfDestruction())
        presenter.detachView()
        tempVideoFiles.forEach { it.delete() }
        tempVideoFiles.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here and registering in onResume means events are delivered only while the
        // screen is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // Called on each resume, so watching for deletion starts again after every return to the
        // screen.
        presenter.watchForDeletion()
    }

    override fun showDownloadProgress(
        timePhoto: String, progress: Int
    ) {
        runOnUiThread {
            textCounts.text = timePhoto
            progressBarToolbar.progress = progress
        }
    }

    override fun showLoadingError() {

    }

    /**
     * View.inflate with a root attaches layout_secret to layout_container and returns the
     * container, so the image view is looked up inside it.
     */
    override fun showBitmap(bitmap: Bitmap) {
        runOnUiThread {
            val view = View.inflate(
                this,
                R.layout.layout_secret,
                findViewById<ViewGroup>(R.id.layout_container)
            )
            imgDisplay = view.findViewById(R.id.imgDisplay)
            imgDisplay.setImageBitmap(bitmap)
            progressBarToolbar.makeVisible()
            textCounts.makeVisible()
        }
    }

    /**
     * Works like showBitmap, but decodes the bytes here and also fills the caption under the
     * image.
     */
    override fun showFileBytes(
        file: ByteArray,
        caption: String
    ) {
        runOnUiThread {
            val view = View.inflate(
                this,
                R.layout.layout_secret,
                findViewById<ViewGroup>(R.id.layout_container)
            )

            imgDisplay = view.findViewById(R.id.imgDisplay)
            descriptionTextView = view.findViewById(R.id.photoDescription)
            progressBarToolbar.makeVisible()
            textCounts.makeVisible()
            try {
                val bmp = BitmapFactory.decodeByteArray(
                    file, 0, file.size
                )
                descriptionTextView.text = caption
                imgDisplay.setImageBitmap(bmp)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun showImageBytes(file: ByteArray) {
        val view = View.inflate(
            this,
            R.layout.layout_secret,
            findViewById<ViewGroup>(R.id.layout_container)
        )
        fullscreenVideoView = view.findViewById(R.id.fullscreenVideoView)
        fullscreenVideoView.visibility = View.VISIBLE

        // The player opens media by path, so the bytes go to a temp file first
        try {
            // A null suffix makes createTempFile name the file with a ".tmp" ending in the default
            // temp directory.
            val imageFile = File.createTempFile("video", null)
            tempVideoFiles.add(imageFile)
            val stream = FileOutputStream(imageFile.absolutePath)
            stream.use { outputStream ->
                outputStream.write(file)
                outputStream.close()
            }
            // The player gets the path only from API 23 on; below that the file is written but
            // nothing is played.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val path = imageFile.absolutePath
                val videoSettings = fullscreenVideoView.videoPath(path)
                // Playback starts without a tap; landscape follows the device sensor, while
                // portrait keeps the default.
                videoSettings.enableAutoStart()
                videoSettings.backgroundColor(R.color.windowBackgroundMultimedia)
                videoSettings.landscapeOrientation(LandscapeOrientation.SENSOR)
                videoSettings.portraitOrientation(PortraitOrientation.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The id is the only extra, and onCreate reads it back under the same MEDIA_ID key.
         */
        fun start(context: Context, id: String) {
            val intent = Intent(context, SecretViewActivity::class.java)
            intent.putExtra("MEDIA_ID", id)
            context.startActivity(intent)
        }
    }
}
