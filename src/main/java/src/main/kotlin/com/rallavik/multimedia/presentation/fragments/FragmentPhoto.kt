package com.rallavik.multimedia.presentation.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.gallery.AppColor
import app.gallery.Ids
import app.gallery.core.LayoutIds
import app.media.model.MediaItem
import app.gallery.core.ui.view.ContactsView
import app.gallery.core.ui.presenter.PhotoPresenter
import app.gallery.core.ui.event.PhotoEvent
import lib.ui.async.AsyncHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.a
import com.bumptech.glide.load.o.j_2
import com.bumptech.glide.load.o.q_2
import com.bumptech.glide.r.g_2
import com.bumptech.glide.r.l.h_2
import com.rallavik.multimedia.presentation.ui.TouchImageView
import com.rallavik.multimedia.presentation.videoplayerfullscreen.FullscreenVideoView
import com.rallavik.multimedia.presentation.videoplayerfullscreen.options.PlaybackMode
import com.rallavik.multimedia.presentation.videoplayerfullscreen.options.ScreenOrientation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentPhoto : Fragment(), ContactsView {

    private lateinit var fullscreenVideoView: FullscreenVideoView
    private lateinit var imageThumbnail: TouchImageView

    private val presenter = PhotoPresenter()

    override fun showVideo(imageDetail: String) {
        fullscreenVideoView.visibility = View.VISIBLE
        // Below API M the video view is made visible but nothing is loaded into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val settings = fullscreenVideoView.load(imageDetail)
            // reset() runs first so that the options assigned after it are not cleared.
            settings.reset()
            settings.background = AppColor.windowBackgroundMultimedia
            settings.orientation = ScreenOrientation.SENSOR
            settings.mode = PlaybackMode.DEFAULT
        }
    }

    override fun showImage(imageDetail: String) {
        imageThumbnail.visibility = View.VISIBLE
        // GONE also removes the video view from layout, leaving the image as the only visible
        // content.
        fullscreenVideoView.visibility = View.GONE

        // activity is null once the fragment is detached, and then no image is loaded.
        val hostActivity = activity
        if (hostActivity != null) {

            val applicationContext = hostActivity.applicationContext

            if (applicationContext != null) {
                Glide.d(applicationContext).d().a(imageDetail)
                    .a(com.bumptech.glide.r.h_2().a(300, 300).a(j_2.a_4).a(true))
                    .b(PhotoLoadListener(applicationContext, this, imageDetail)).I()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutIds.fragment_photo, container, false)
        // Both lateinit views are assigned before the presenter is attached, because showImage and
        // showVideo read them and would throw if reached earlier.
        imageThumbnail = view.findViewById(Ids.imgDisplay)
        fullscreenVideoView = view.findViewById(Ids.fullscreenVideoView)
        setHasOptionsMenu(true)
        presenter.attachView(this)
        presenter.handleArguments(arguments)
        return view
    }


    class PhotoLoadListener(private val context: Context, private val photo: FragmentPhoto, imageDetail: String) :
        g_2<Bitmap> {
        override fun a(resource: Bitmap?, model: Any?, target: h_2<Bitmap>?, dataSource: a?, isFirstResource: Boolean): Boolean {
            AsyncHelper.runOnUiThread(context) {
                // resource may be null, in which case setImageBitmap clears the image.
                photo.imageThumbnail.setImageBitmap(resource)
            }
            return true
        }

        override fun a(exception: q_2?, model: Any?, target: h_2<Bitmap>?, isFirstResource: Boolean): Boolean {
            return false
        }
    }

    /**
     * MAIN delivery is required because stopPlayback touches a view; every PhotoEvent stops
     * playback, whatever its content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PhotoEvent) {
        fullscreenVideoView.stopPlayback()
    }


    override fun onStart() {
        super.onStart()
        if (!EventBus.c().a(this)) {
            EventBus.c().c(this)
        }
    }

    override fun onStop() {
        EventBus.c().d(this)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(multimediaEntity: MediaItem): FragmentPhoto {
            val photo = FragmentPhoto()
            val bundle = Bundle()
            // The item is stored under this key and read back through arguments in onCreateView;
            // any reader must use the same key.
            bundle.putSerializable("extra_folder_album", multimediaEntity)
            photo.arguments = bundle
            return photo
        }
    }
}
