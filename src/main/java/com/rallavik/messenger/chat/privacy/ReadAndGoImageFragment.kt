/*
 * Shows an encrypted image attachment once it has been decrypted, in a peek-through image view
 * placed inside a scroll view that can stop scrolling. The host activity must implement
 * FragmentCreatedListener. Once the views exist, the fragment hands itself to the host through
 * bindView, and the host then drives it through AttachmentView calls such as showAttachment.
 * showAttachment decrypts and decodes the image on whatever thread calls it. Every view update is
 * then posted to the main looper. The progress bar belongs to the activity layout, not to this
 * fragment's layout.
 */
package com.rallavik.messenger.chat.privacy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.events.SessionHolder
import com.rallavik.messenger.ui.components.PeekThroughImageView
import com.rallavik.messenger.ui.components.ScrollBarListener
import com.rallavik.messenger.ui.components.StoppableScrollView
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import java.io.File
import java.io.IOException
import javax.crypto.BadPaddingException

class ReadAndGoImageFragment : Fragment(), AttachmentView {


    companion object {
        fun create(): ReadAndGoImageFragment {
            return ReadAndGoImageFragment()
        }

    }

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host.
     */
    private var listener: FragmentCreatedListener? = null
    /**
     * These three are assigned in onCreateView. Any AttachmentView call that reaches them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var imageReadAndGo: PeekThroughImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollBar: StoppableScrollView

    override fun showText(text: String) {

    }

    override fun showFile(file: File, password: String) {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching to a host that does not implement the listener fails at once, so this fragment
        // can only live in activities that do.
        if (context is FragmentCreatedListener) {
            listener = context
        }else{
            throw RuntimeException("$context must implement OnFragmentCreatedListener")
        }

    }

    override fun showLoading() {

    }

    override fun hideLoading() {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                progressBar.makeVisible()
            }

        })

    }

    override fun showAttachment(attachment: Attachment) {
        try {
            // The whole file is decrypted into memory. On BadPaddingException or IOException the
            // progress bar is hidden and the user is shown a message.
            val tmp = CryptoHelper.decryptFile(File(attachment.localPath), attachment.key)
            // decodeByteArray returns null when the decrypted bytes are not a decodable image. In
            // that case nothing is shown, no error toast appears and the progress bar is left as
            // it was.
            BitmapFactory.decodeByteArray(tmp, 0, tmp.size)?.let {d: Bitmap ->
                val media = Attachment.convertExtrasToMedia(attachment.extraParams)


                // A watermark flag of exactly 1 overlays the session's display name at the
                // attachment's own watermark level. Any other value leaves the image unmarked.
                if(media.watermark==1){
                    imageReadAndGo.setWaterMark(SessionHolder.get().displayName,media.watermarkLevel)

                }
                showBitmap(d)

            }

        } catch (ex: BadPaddingException) {
            ex.printStackTrace()
            showLoadError()
        } catch (ex: IOException) {
            ex.printStackTrace()
            showLoadError()
        }
    }

    /**
     * Posted to the main looper because showAttachment may run off the UI thread. The toast is
     * skipped if the fragment has lost its context by the time the post runs.
     */
    private fun showLoadError() {
        Handler(Looper.getMainLooper()).post {
            progressBar.makeGone()
            context?.let { Toast.makeText(it, "Unable to open image", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Sets the bitmap before hiding the progress bar, so the indicator stays up until the image is
     * actually in the view.
     */
    private fun showBitmap(d: Bitmap) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                imageReadAndGo.setImageBitmap(d)
                progressBar.makeGone()
            }

        })

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // bindView runs only after onCreateView has assigned the views, so a host that calls
        // showAttachment from bindView finds them initialised.
        if(null!=listener){
            listener!!.bindView(this)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView: View = inflater.inflate(R.layout.fragment_read_and_go_image, container, false)
        // Looks the progress bar up in the activity. If the activity is gone or lacks that id, the
        // non-null cast throws.
        progressBar = activity?.findViewById<View>(R.id.progressBar) as ProgressBar
        scrollBar = rootView!!.findViewById<View>(R.id.stoppable_scroll_view) as StoppableScrollView
        imageReadAndGo = rootView.findViewById<View>(R.id.image_read_n_go) as PeekThroughImageView
        // While a touch is held on the image, scrolling is turned off, so the scroll view does not
        // take over the gesture. Releasing the touch turns scrolling back on.
        imageReadAndGo!!.setScrollBarListener(object : ScrollBarListener {
            override fun onTouchHeld() {
                scrollBar.setScrollingEnabled(false)
            }

            override fun onTouchReleased() {
                scrollBar.setScrollingEnabled(true)
            }


        })
        return rootView
    }
}
