/*
 * Pages a list of chat messages in a ViewPager, inflating one full-screen page per message and
 * keeping an ImageViewHolder per position so callers can reset it later. Each page view is tagged
 * with its message id, which getItemPosition uses to map views or ids back to indices. Holders
 * fetch their attachment asynchronously, set up an image or a video page by message type, and send
 * clicks to the one FullScreenListener given through setListener.
 */
package com.rallavik.messenger.chat.media

import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.media.ImageLoader
import com.rallavik.multimedia.presentation.ui.TouchImageView
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import java.util.Arrays

class FullScreenImageAdapter(private val imagePaths: ArrayList<ChatMessage>, private val fullScreenReadGo: Boolean) : PagerAdapter() {
    private val holders: MutableList<ImageViewHolder?>
    private var listener: FullScreenListener? = null
    private lateinit var attachmentMutable: Attachment

    init {
        // Arrays.asList wraps a fixed-size array with one null slot per message, so
        // instantiateItem can replace slots by index but the list never grows or shrinks.
        holders = Arrays.asList(*arrayOfNulls<ImageViewHolder>(imagePaths.size))
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return imagePaths.size
    }

    fun getItem(position: Int): ImageViewHolder? {
        return if (holders.size > 0) {
            holders[position]
        } else null

    }

    /**
     * Takes a page view (matched by its tag) or a message id, as FullScreenViewActivity passes.
     * Falls back to POSITION_NONE when no message id matches.
     */
    override fun getItemPosition(o: Any): Int {
        var index = POSITION_NONE
        for (i in imagePaths.indices) {
            // A non-View argument makes the safe cast yield null, so only the direct id comparison
            // can match it; a page view matches through the id stored in its tag.
            if (imagePaths[i].id == o || imagePaths[i].id == (o as? View)?.tag) {
                index = i
                break
            }
        }
        return index
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Position is used as given, so the first of five pages reads "0 of 5".
        return position.toString() + " of " + count
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewGroup = LayoutInflater.from(container.context).inflate(R.layout.item_fullscreen_image, container, false)
        val holder = ImageViewHolder(viewGroup, imagePaths[position])
        holders[position] = holder
        // The tag lets getItemPosition map this page view back to its message after the data set
        // changes.
        viewGroup.tag = imagePaths[position].id

        //Add the view to the parent
        container.addView(viewGroup)
        return viewGroup
    }

    fun resetItem(position: Int) {
        if (getItem(position) != null) {
            getItem(position)!!.reset()
        }
    }

    fun setListener(listener: FullScreenListener) {
        this.listener = listener
    }

    inner class ImageViewHolder internal constructor(itemView: View, val chatMessage: ChatMessage) {
        private val imageView: TouchImageView = itemView.findViewById(R.id.imgDisplay)
        private val playButton: ImageButton = itemView.findViewById(R.id.btnPlay)
        private val downloadButton: ImageButton = itemView.findViewById(R.id.btnDownload)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        private val descriptionView: TextView = itemView.findViewById(R.id.photoDescription)
        private var playing: Boolean = false

        private val clickListener = View.OnClickListener { listener?.onImageClick() }

        init {
            descriptionView.movementMethod = ScrollingMovementMethod()
            // Posted, so the pause request reaches the listener after construction for both image
            // and video pages.
            Handler(Looper.getMainLooper()).post {
                if (listener != null) {
                    listener!!.onPauseRequested()
                }
            }
            chatMessage.getAttachment { attachment ->
                if (attachment != null) {
                    // Posting to the main looper makes the view changes and the attachmentMutable
                    // write run on the UI thread whatever thread getAttachment calls back on.
                    Handler(Looper.getMainLooper()).post {
                        attachmentMutable = attachment
                        when (chatMessage.messageType) {
                            "image" -> {
                                playButton?.makeGone()
                                val media = Attachment.convertExtrasToMedia(attachmentMutable.extraParams)
                                if (media.text.isNotEmpty()) {
                                    descriptionView.text = media.text
                                }
                                // For images this replaces the listener set at the end of init,
                                // because posted blocks run after init returns; taps alternate,
                                // starting from playing = false, between hiding the description
                                // with a play request and showing it with a pause request.
                                downloadButton.setOnClickListener {
                                    // toggle the image description
                                    if (playing) {
                                        descriptionView?.makeVisible()
                                        playing = false
                                        listener?.onPauseRequested()
                                        return@setOnClickListener
                                    } else {
                                        descriptionView?.makeGone()
                                        playing = true
                                        listener?.onPlayRequested()
                                    }
                                }
                                ImageLoader.instance.showFullImage(imageView, chatMessage, fullScreenReadGo)
                            }
                            "video" -> {
                                playButton?.makeVisible()
                                playButton.setOnClickListener { listener?.onVideoClick() }
                                // Video pages show a thumbnail with the image view disabled, and
                                // taps on the play button go to onVideoClick.
                                imageView.isEnabled = false
                                ImageLoader.instance.showThumbnail(imageView, chatMessage, fullScreenReadGo)
                            }
                        }
                    }
                }
            }
            // Runs before any posted block, so every page starts with the download button
            // forwarding to onImageClick; only image pages later swap it for the description
            // toggle.
            downloadButton.setOnClickListener(clickListener)
        }


        /**
         * Shows the progress bar and hides both buttons, leaving the image and description
         * untouched.
         */
        fun reset() {
            progressBar?.makeVisible()
            downloadButton?.makeGone()
            playButton?.makeGone()
        }
    }

    interface FullScreenListener {
        fun onImageClick()
        fun onVideoClick()
        fun onPlayRequested()
        fun onPauseRequested()
    }

    /**
     * Removes the message and has the pager re-query positions through getItemPosition; the
     * holders list keeps its original length.
     */
    fun removeItem(position: Int) {
        imagePaths.removeAt(position)
        notifyDataSetChanged()
    }

    fun release() {

    }
}
