/*
 * Shows a single media entry either as a zoomable image or as a fullscreen video, and works as the
 * ContactsView for a PhotoPresenter. onCreateView inflates the layout, binds both views, attaches
 * the fragment to the presenter, passes it the arguments and asks it to show the entity. showImage
 * and showVideo use the bound views, so they work only after onCreateView has bound them. Images
 * are fetched by a Glide request and put on screen by PhotoLoadListener on the UI thread. While
 * the fragment is started, it listens on the default EventBus and stops video playback on each
 * PhotoEvent.
 */
package com.rallavik.multimedia.presentation.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.app.gallery.R.color as AppColor
import app.gallery.Ids
import com.app.gallery.R.layout as LayoutIds
import app.media.model.MediaItem
import app.media.gallery.ui.view.AlbumDetailView as ContactsView
import app.presenter.AlbumDetailPresenter as PhotoPresenter
import com.app.gallery.ui.event.PageChangedEvent as PhotoEvent
import lib.ui.async.AsyncHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.rallavik.multimedia.presentation.ui.TouchImageView
import com.rallavik.multimedia.presentation.videoplayerfullscreen.FullscreenVideoView
import com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation.PortraitOrientation
import com.rallavik.multimedia.presentation.videoplayerfullscreen.orientation.LandscapeOrientation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentPhoto : Fragment(), ContactsView {

    private lateinit var fullscreenVideoView: FullscreenVideoView
    private lateinit var imageThumbnail: TouchImageView

    private val presenter = PhotoPresenter()

    override fun showVideo(imageDetail: String) {
        fullscreenVideoView.visibility = View.VISIBLE
        // Only from API 23 is the path handed to the player with auto-start, background and
        // orientation settings; below that, the view only becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val settings = fullscreenVideoView.videoPath(imageDetail)
            settings.enableAutoStart()
            settings.backgroundColor(AppColor.windowBackgroundMultimedia)
            settings.landscapeOrientation(LandscapeOrientation.SENSOR)
            settings.portraitOrientation(PortraitOrientation.DEFAULT)
        }
    }

    override fun showImage(imageDetail: String) {
        imageThumbnail.visibility = View.VISIBLE
        fullscreenVideoView.visibility = View.GONE

        // activity is null when the fragment is not attached, and then nothing is loaded.
        val hostActivity = activity
        if (hostActivity != null) {

            val applicationContext = hostActivity.applicationContext

            if (applicationContext != null) {
                // The application context ties the request to the application rather than this
                // fragment. The image is downsampled to 300x300, cached on disk but not in memory,
                // and loaded with submit(), so no view target receives it and the listener must
                // set the bitmap itself.
                Glide.with(applicationContext).asBitmap().load(imageDetail)
                    .apply(com.bumptech.glide.request.RequestOptions().override(300, 300).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true))
                    .listener(PhotoLoadListener(applicationContext, this, imageDetail)).submit()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutIds.fragment_photo, container, false)
        imageThumbnail = view.findViewById(Ids.imgDisplay)
        fullscreenVideoView = view.findViewById(Ids.fullscreenVideoView)
        setHasOptionsMenu(true)
        presenter.attachView(this)
        presenter.readArguments(arguments)
        presenter.showEntity()
        return view
    }


    class PhotoLoadListener(private val context: Context, private val photo: FragmentPhoto, imageDetail: String) :
        RequestListener<Bitmap> {
        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            // Posting to the UI thread keeps the view update there, whichever thread delivers the
            // callback.
            AsyncHelper.runOnUiThread(context) {
                photo.imageThumbnail.setImageBitmap(resource)
            }
            // Returning true tells Glide the resource was handled here, so it is not passed on to
            // the target.
            return true
        }

        override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide report the failure to the target as usual.
            return false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PhotoEvent) {
        fullscreenVideoView.stopPlayback()
    }


    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // already present.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        // Unregistering here, paired with onStart, limits event delivery to the started state.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(multimediaEntity: MediaItem): FragmentPhoto {
            val photo = FragmentPhoto()
            val bundle = Bundle()
            // The item is stored as Serializable under "extra_folder_album", and this bundle is
            // what readArguments receives in onCreateView.
            bundle.putSerializable("extra_folder_album", multimediaEntity)
            photo.arguments = bundle
            return photo
        }
    }
}
