/*
 * Splits a text into words and shows each one as a masked HiddenTextView in a RelativeLayout,
 * wrapping lines by hand from measured widths. layoutWords and the touch handler share lineWidth,
 * lineIndex and focusedView. Pressing or dragging over a word reveals it and greys the word
 * revealed before it, and lifting greys every revealed word. The host activity must implement
 * FragmentCreatedListener and receives the fragment in onViewCreated. showText needs onCreateView
 * to have run first, since that is where textContainer is set.
 */
package com.rallavik.messenger.chat.privacy

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.ui.components.HiddenTextView
import com.rallavik.messenger.utils.ChatUtils
import java.io.File

class ReadAndGoTextFragment : Fragment(), AttachmentView, View.OnTouchListener {
	companion object Factory {
		fun newInstance() = ReadAndGoTextFragment()
	}
	
	private lateinit var textContainer: RelativeLayout
	
	private lateinit var words: Array<String>
	
	/**
	 * Running pixel width of the current line, counting each word plus 20dp. It starts at 16dp in
	 * onCreateView and again after each wrap.
	 */
	private var lineWidth = 0
	/**
	 * One-based line number used for vertical margins. It is reset only in onCreateView, so
	 * repeated showText calls continue from the previous layout.
	 */
	private var lineIndex = 1
	
	/**
	 * The word revealed most recently; it is greyed when a different word is revealed.
	 */
	private var focusedView: View? = null

	private var listener: FragmentCreatedListener? = null

	
	@SuppressLint("ClickableViewAccessibility")
	private fun layoutWords(text: String) {
		// Trims and splits on runs of whitespace. Blank text yields a single empty string, which
		// dropLastWhile removes, so no views are added.
		val split = text.trim().split("\\s+".toRegex())
		words = split.dropLastWhile { it.isEmpty() }.toTypedArray()
		textContainer.setOnTouchListener(this)
		
		val display = activity?.windowManager?.defaultDisplay
		val size = Point()
		display?.getSize(size)
		val width: Int = size.x - ChatUtils.dpToPx(32F, context!!)


		for (i in 0 until words.size) {
			val textView = HiddenTextView(context!!)
			// Ids start at 1 so that word i's predecessor has id i, which is the id the RIGHT_OF
			// rule below refers to.
			textView.id = i + 1
			textView.maxLines = 1
			textView.setSourceText(words[i])
			textView.setTextColor(ContextCompat.getColor(context!!, R.color.Primary))
			textView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.Primary))
			textView.setOnTouchListener { v, event -> onTouch(v, event) }
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChatUtils.dpToPx(8F, textView.context).toFloat())
			
			
			//Accumulate the width of the current line
			textView.measure(0, 0)
			val measuredWidth = textView.measuredWidth
			
			lineWidth += measuredWidth + ChatUtils.dpToPx(20F, textView.context)
			
			val params = RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
			// The first word always starts at the left edge, without a fit test.
			if (i + 1 > 1) {
				if (lineWidth < width) {
					params.addRule(RelativeLayout.RIGHT_OF, i)
				} else {
					lineIndex++
					lineWidth = ChatUtils.dpToPx(16F, textView.context) + measuredWidth + ChatUtils.dpToPx(20F, textView.context)
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
				}
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
			}
			
			params.topMargin = ChatUtils.dpToPx(((24 * (lineIndex - 1)) +  (36 * lineIndex)).toFloat(), textView.context)
			params.bottomMargin = ChatUtils.dpToPx(36F, textView.context)
			params.leftMargin = ChatUtils.dpToPx(4F, textView.context)
			params.rightMargin = ChatUtils.dpToPx(4F, textView.context)
			
			textView.layoutParams = params
			textContainer.addView(textView)
		}
	}

	override fun showText(text: String) {
		layoutWords(text)
	}

	override fun showAttachment(attachment: Attachment) {
	}

	override fun showFile(file: File, password: String) {
	}

	override fun hideLoading() {
	}

	override fun showLoading() {
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		listener = if (context is FragmentCreatedListener) {
			context
		} else {
			// Attaching to any context that does not implement FragmentCreatedListener fails
			// immediately.
			throw RuntimeException("$context must implement OnFragmentCreatedListener")
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val root = inflater.inflate(R.layout.fragment_read_and_go_text, container, false)
		textContainer = root.findViewById(R.id.text_container)
		lineWidth = ChatUtils.dpToPx(16F, root.context)
		lineIndex = 1
		return root
	}

	override fun onDetach() {
		super.onDetach()
		listener = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The host receives this fragment only after textContainer is set, which layoutWords
		// requires.
		listener?.bindView(this)
	}

	override fun onTouch(v: View, event: MotionEvent): Boolean {
		when (event.action) {
			MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
				val y = event.getAxisValue(MotionEvent.AXIS_Y).toInt()
				val x = event.getAxisValue(MotionEvent.AXIS_X).toInt()
				
				// Touches on the container come in container coordinates, which match the
				// children's hit rects. Each hit area extends 36dp below its word. Every hit child
				// is cast to HiddenTextView, so the container must hold only those.
				if (v is ViewGroup) {
					for (i in 0 until v.childCount) {
						
						val view = v.getChildAt(i)
						val rect = Rect()
						view.getHitRect(rect)
						
						if (y > rect.top && y < rect.bottom + ChatUtils.dpToPx(
								36F,
								v.context
							) && x > rect.left && x < rect.right
						) {
							val hiddenView = (view as HiddenTextView)
							hiddenView.setTextColor(
								ContextCompat.getColor(
									context!!,
									R.color.textColorPrimary
								)
							)
							hiddenView.setHidden(false)
							view.setBackgroundColor(resources.getColor(android.R.color.transparent))
							hiddenView.showOriginalText()
							// Revealing a different word greys the previous one and switches it to
							// emoji-free text. Touching the same word again changes nothing
							// further.
							if (focusedView != null && focusedView is HiddenTextView) {
								if (focusedView?.id != hiddenView.id) {
									(focusedView as HiddenTextView).setTextColor(
										ContextCompat.getColor(
											context!!,
											R.color.gray
										)
									)
									focusedView?.setBackgroundColor(resources.getColor(R.color.gray))
									(focusedView as HiddenTextView).showEmojiFreeText()
									focusedView = view
								}
							} else {
								focusedView = view
							}
						}
					}
				} else {
					if (v is HiddenTextView) {
						val hiddenView = v
						hiddenView.setTextColor(
							ContextCompat.getColor(
								context!!,
								R.color.textColorPrimary
							)
						)
						hiddenView.setHidden(false)
						v.setBackgroundColor(resources.getColor(android.R.color.transparent))
						hiddenView.showOriginalText()
						if (focusedView != null && focusedView is HiddenTextView) {
							if (focusedView?.id != hiddenView.id) {
								(focusedView as HiddenTextView).setTextColor(
									ContextCompat.getColor(
										context!!,
										R.color.gray
									)
								)
								focusedView?.setBackgroundColor(resources.getColor(R.color.gray))
								(focusedView as HiddenTextView).showEmojiFreeText()
								focusedView = hiddenView
							}
						} else {
							focusedView = hiddenView
						}
					}
				}
			}
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
				if (v is ViewGroup) {
					// On lift or cancel, every word that is no longer hidden is greyed and shown
					// emoji-free. Words never revealed keep their primary colours.
					val views = (0 until v.childCount).map { v.getChildAt(it) as HiddenTextView }
					for (view in views) {
						
						if (!view.isHidden()) {
							view.setBackgroundColor(resources.getColor(R.color.gray))
							view.setTextColor(
								ContextCompat.getColor(
									context!!,
									R.color.gray
								)
							)
							view.showEmojiFreeText()
						}
					}
				} else {
					if (v is HiddenTextView) {
						if (!v.isHidden()) {
							v.setBackgroundColor(resources.getColor(R.color.gray))
							v.setTextColor(
								ContextCompat.getColor(
									context!!,
									R.color.gray
								)
							)
							v.showEmojiFreeText()
						}
					}
				}
			}
		}
		// Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
		return true
	}

}
