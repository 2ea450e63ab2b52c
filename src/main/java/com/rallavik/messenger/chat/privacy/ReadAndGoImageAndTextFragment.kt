/*
 * Shows a read-and-go image attachment with its message text below it. The image is decrypted from
 * local storage and may carry a watermark. Each word of the text sits in its own covered block,
 * and a block is revealed only while a finger is over it. onAttach requires a
 * FragmentCreatedListener host, and onCreateView binds the views. It also makes the outer scroll
 * view stop scrolling while the image is held. onViewCreated passes the fragment to the listener.
 * showAttachment decrypts and decodes the image, applies any watermark, then calls renderWords.
 * renderWords lays out the word blocks using the shared line-width and line-count state, and
 * registers onTouch on the text container.
 */
package com.rallavik.messenger.chat.privacy

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.Media
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.ui.components.HiddenTextView
import com.rallavik.messenger.ui.components.PeekThroughImageView
import com.rallavik.messenger.ui.components.ScrollBarListener
import com.rallavik.messenger.ui.components.StoppableScrollView
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.ChatUtils.Helpers.helpers
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import java.io.File
import javax.crypto.BadPaddingException
import org.json.JSONException

class ReadAndGoImageAndTextFragment : Fragment(), View.OnTouchListener, AttachmentView {

    /**
     * The word block revealed most recently. onTouch compares its id with the touched block to
     * cover it again when the finger moves to a different word.
     */
    private var selectedView: View? = null
    private var scrollView: StoppableScrollView? = null
    private lateinit var imageView: PeekThroughImageView
    private lateinit var textContainer: RelativeLayout
    private var progressBar: ProgressBar? = null

    /**
     * Running pixel width of the line being filled by renderWords. It starts at 16dp and grows by
     * each word's measured width plus 20dp.
     */
    private var currentLineWidth = 0
    /**
     * One-based index of the current text line. It only drives each word's top margin.
     */
    private var lineCount = 1

    private var listener: FragmentCreatedListener? = null

    private fun loadAttachmentImage(attachment: Attachment) {
        try {
            val encryptedFile = File(attachment.localPath)
            // The decrypted bytes are decoded directly as an image, so the key must match the one
            // the local file was encrypted with.
            val file = CryptoHelper.decryptFile(
                encryptedFile,
                attachment.key
            )
            // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
            val b64 = BitmapFactory.decodeByteArray(file, 0, file.size)

            val media = Attachment.convertExtrasToMedia(attachment.extraParams)
            // A watermark is drawn only when media.watermark equals 1. It uses the session's
            // display name at media.watermarkLevel.
            if (media.watermark == 1) {
                val dName = SessionManager.SessionHolder.get().displayName
                imageView.setWaterMark(dName, media.watermarkLevel)
            }
            imageView.setImageBitmap(b64)
            // Words are laid out only when decryption and parsing got this far. A JSONException or
            // BadPaddingException skips both the image and the text, only printing the trace.
            renderWords(media)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        }

        // Runs after success or after either caught exception, so the spinner is hidden in both
        // cases.
        progressBar?.let { it?.makeGone() }
    }

    override fun showLoading() {
        progressBar?.let { it?.makeVisible() }
    }

    override fun hideLoading() {
        progressBar?.let { it?.makeGone() }
    }

    override fun showFile(file: File, password: String) {}

    override fun showText(text: String) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentCreatedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentCreatedListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(
            R.layout.fragment_read_and_go_image_text,
            container, false
        )

        progressBar = activity?.findViewById(R.id.progressBar)
        scrollView = view.findViewById(R.id.stoppablescrollView)
        imageView = view.findViewById(R.id.image_read_n_go)
        textContainer = view.findViewById(R.id.text_container)
        // Initial width for the first line before any word is added.
        currentLineWidth = ChatUtils.helpers.dpToPx(16F, view.context)

        scrollView?.setScrollingEnabled(true)
        // While a finger is held on the image, the outer scroll view stops scrolling. Releasing
        // re-enables it.
        imageView.setScrollBarListener(object : ScrollBarListener {
            override fun onTouchHeld() {
                scrollView?.setScrollingEnabled(false)
            }

            override fun onTouchReleased() {
                scrollView?.setScrollingEnabled(true)
            }
        })

        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Only the text container is registered by renderWords. Its children are all
        // HiddenTextView, which the casts below rely on.
        val viewGroup: ViewGroup = view as ViewGroup
        return when (motionEvent.action) {
            // Finger lifted: cover every revealed word again
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                (0 until viewGroup.childCount)
                    .map { viewGroup.getChildAt(it) as HiddenTextView }
                    .forEach {
                        // Only blocks that were revealed get recolored gray and switched back to
                        // emoji-free text.
                        if (!it.isHidden()) {
                            it.setBackgroundColor(resources.getColor(R.color.gray))
                            it.setTextColor(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.gray
                                )
                            )
                            it.showEmojiFreeText()
                        }
                    }
                true
            }
            // Reveal the word under the finger and cover the previously revealed one
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Touch coordinates are relative to the container, the same frame that getHitRect
                // gives for its children.
                val xTouch = motionEvent.getAxisValue(MotionEvent.AXIS_X).toInt()
                val yTouch = motionEvent.getAxisValue(MotionEvent.AXIS_Y).toInt()
                for (i in 0 until viewGroup.childCount) {
                    val child = viewGroup.getChildAt(i)
                    val coordinates = Rect()
                    child.getHitRect(coordinates)
                    val ctx = viewGroup.context
                    // Bounds are exclusive, and the hit area reaches 36dp below a word's bottom
                    // edge. Example: with a rect from top 100 to bottom 150 and 36dp = 72px, y
                    // from 101 to 221 hits.
                    if ((yTouch > coordinates.top) &&
                        (yTouch < coordinates.bottom + helpers.dpToPx(
                            36F,
                            ctx
                        )) && (xTouch > coordinates.left) &&
                        (xTouch < coordinates.right)
                    ) {

                        val tView = child as HiddenTextView

                        tView.setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.textColorPrimary
                            )
                        )
                        // Marks the block as revealed so the ACTION_UP branch covers it again.
                        tView.setHidden(false)
                        child.setBackgroundColor(resources.getColor(android.R.color.transparent))
                        tView.showOriginalText()

                        // Ids are the one-based word indexes set in renderWords. Touching the same
                        // word again leaves it revealed and keeps selectedView unchanged. The
                        // first hit, with no previous selection, just records it.
                        if (selectedView != null && selectedView is HiddenTextView) {
                            val sView = selectedView as HiddenTextView
                            if (sView.id != tView.id) {
                                sView.setTextColor(
                                    ContextCompat.getColor(
                                        context!!,
                                        R.color.gray
                                    )
                                )
                                sView.setBackgroundColor(resources.getColor(R.color.gray))
                                sView.showEmojiFreeText()
                                selectedView = child
                            }
                        } else {
                            selectedView = child
                        }
                    }
                }
                true
            }
            else -> true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listener?.bindView(this)
    }

    override fun showAttachment(attachment: Attachment) {
        loadAttachmentImage(attachment)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun renderWords(media: Media) {
        // Splits on runs of whitespace and drops trailing empty pieces. Text that starts with
        // whitespace still yields an empty first word.
        val words = media.text.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The touch listener is attached here, so touches are handled only once word blocks exist.
        textContainer.setOnTouchListener(this)

        val wd: Display? = activity?.windowManager?.defaultDisplay
        val point = Point()
        wd?.getSize(point)
        val screenWidth = point.x
        // The usable width is the full display width minus 32dp, not the container's measured
        // width.
        val maxWidth = screenWidth - helpers.dpToPx(32F, textContainer.context)

        for (i in words.indices) {
            val txt = HiddenTextView(context!!)
            // Ids start at 1, so word i can anchor RIGHT_OF id i, its predecessor. For example,
            // word i=2 (id 3) is placed right of id 2.
            txt.id = i + 1
            txt.setSourceText(words[i])
            txt.maxLines = 1
            txt.setTextColor(ContextCompat.getColor(context!!, R.color.Primary))
            txt.setBackgroundColor(ContextCompat.getColor(context!!, R.color.Primary))
            // Unspecified measure specs give the word's natural single-line width.
            txt.measure(0, 0)
            val measuringEnd = txt.measuredWidth
            // The word and its 20dp gap are added before the fit check, so the test covers the
            // line including this word.
            currentLineWidth += measuringEnd + helpers.dpToPx(20F, txt.context)
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Place the word after the previous one, or start a new line when it no longer fits
            if (i > 0) {
                if (currentLineWidth < maxWidth) {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, i)
                } else {
                    lineCount += 1
                    currentLineWidth = measuringEnd + helpers.dpToPx(20F, txt.context)
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            // The top margin is measured from the parent's top, using 36dp per line plus 24dp
            // between lines. Lines sit at 36dp, 96dp and 156dp, each 60dp below the last.
            layoutParams.topMargin = helpers.dpToPx(
                ((lineCount * 36) + ((lineCount - 1) * 24)).toFloat(),
                txt.context
            )
            layoutParams.bottomMargin = helpers.dpToPx(36F, txt.context)
            layoutParams.leftMargin = helpers.dpToPx(4F, txt.context)
            layoutParams.rightMargin = helpers.dpToPx(4F, txt.context)
            txt.layoutParams = layoutParams
            textContainer.addView(txt)
        }
    }

    companion object Factory {
        /**
         * Instantiates a new ReadAndGoImageAndTextFragment.
         *
         * @return A new instance of fragment ReadAndGoImageAndTextFragment.
         */
        fun create(): ReadAndGoImageAndTextFragment {
            return ReadAndGoImageAndTextFragment()
        }
    }

}
