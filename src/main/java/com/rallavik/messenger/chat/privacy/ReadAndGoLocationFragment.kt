/*
 * Shows a location attachment as a map image fetched through ApiManager, in a peek-through image
 * view inside a scroll view that can stop scrolling. It uses the same host contract as the image
 * variant: an attached FragmentCreatedListener, bindView once the views exist, then showAttachment
 * from the host. The coordinates and watermark flag come from the attachment's extras. The bitmap
 * arrives later through a callback. An options-menu item hands the request on to
 * ReadAndGoPresenter.
 */
package com.rallavik.messenger.chat.privacy

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.Location
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.ui.components.PeekThroughImageView
import com.rallavik.messenger.ui.components.ScrollBarListener
import com.rallavik.messenger.ui.components.StoppableScrollView
import com.rallavik.messenger.utils2.makeGone
import java.io.File

class ReadAndGoLocationFragment : Fragment(), AttachmentView {

    companion object {
        fun create(): ReadAndGoLocationFragment {
            return ReadAndGoLocationFragment()
        }

    }

    /**
     * Assigned in onCreateView. The progress bar and scroll view, by contrast, are nullable and
     * reached by safe calls, so a missing view is skipped rather than throwing.
     */
    private lateinit var  media: PeekThroughImageView
    private var progressBar: ProgressBar? = null
    private var listener: FragmentCreatedListener? = null
    /**
     * Obtained from ReadAndGoPresenter.getInstance() when the fragment is constructed, before it
     * is attached.
     */
    private val presenter: ReadAndGoPresenter = ReadAndGoPresenter.getInstance()
    private var scrollBar: StoppableScrollView? = null

    override fun showText(text: String) {

    }

    override fun showFile(file: File, password: String) {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is FragmentCreatedListener) {
            listener = context
        }else{
            throw RuntimeException("$context must implement OnFragmentCreatedListener")
        }

    }

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    /**
     * This is called only because onCreateView enables the options menu with
     * setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.location, menu)
    }

    override fun showAttachment(attachment: Attachment) {

        showLocation(attachment)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
    /**
     * Only show_location is handled here. The result always comes from super, so this method never
     * reports the item as consumed itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.show_location) {
            presenter.showLocation()
        }
        return super.onOptionsItemSelected(item)
    }
    private fun showLocation(attachment: Attachment){
        val location: Location = Attachment.convertExtrasToLocation(attachment.extraParams)
        // Both coordinates are converted to Float because that is what getLocation takes.
        val latitude = location.latitude.toFloat()
        val longitude = location.longitude.toFloat()


        // This local class is the callback handed to getLocation. It updates the views directly,
        // with no main-looper post.
        class BitmapCallback: Function1<Bitmap,Unit>{
            override fun invoke(p1: Bitmap){
                media.setImageBitmap(p1)

                progressBar?.makeGone()
            }
        }


        // The non-null assertion throws if ApiManager.getInstance() returns null.
        ApiManager.getInstance()!!.getLocation(latitude, longitude, BitmapCallback())

        // The watermark is set right after the request is issued, at a fixed level of 0.7, whether
        // or not the bitmap has arrived yet.
        if(location.watermark==1)
        media.setWaterMark(SessionHolder.get().displayName,0.7f)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(null!=listener){
            listener!!.bindView(this)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView: View = inflater.inflate(R.layout.fragment_read_and_go_location, container, false)
        // The nullable cast leaves progressBar null when the activity is missing or has no such
        // view.
        progressBar = activity?.findViewById(R.id.progressBar) as ProgressBar?
        scrollBar = rootView!!.findViewById(R.id.stoppablescrollView) as StoppableScrollView?
        media = rootView.findViewById(R.id.imageViewLocation) as PeekThroughImageView

        // Holding a touch on the map image stops the scroll view from scrolling, and releasing it
        // re-enables scrolling.
        media.setScrollBarListener(object : ScrollBarListener{
            override fun onTouchHeld() {
                scrollBar?.setScrollingEnabled(false)
            }
            override fun onTouchReleased() {
                scrollBar?.setScrollingEnabled(true)
            }
        })
        setHasOptionsMenu(true)


        return rootView
    }
}
