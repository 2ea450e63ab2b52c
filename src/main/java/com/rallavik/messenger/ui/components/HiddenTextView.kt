/*
 * A text view that keeps two forms of its source text, the original and one where a trailing
 * surrogate or control character blanks it out, and swaps between them on request. The hidden flag
 * is only stored for callers, and every touch is consumed.
 */
package com.rallavik.messenger.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.rallavik.messenger.R

class HiddenTextView : AppCompatTextView {
    private var hidden = true
    var originalText: String = ""
    var emojiFreeText: String = ""

    fun showOriginalText() {
        text = originalText

    }

    fun showEmojiFreeText() {
        text = emojiFreeText

    }

    fun isHidden(): Boolean {
        return hidden
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    fun setSourceText(text: String) {
        originalText = text
        // The text must be non-empty, since index length - 1 is read. For text ending in a
        // surrogate-pair emoji that index holds the low surrogate, whose type is SURROGATE, so all
        // of the text becomes four spaces.
        val charType = Character.getType(text.codePointAt(text.length - 1))

        // A trailing surrogate or control character is replaced by blank padding
        if (charType == Character.SURROGATE.toInt() || charType == Character.CONTROL.toInt()) {

            emojiFreeText = "    "
        } else {
            emojiFreeText = text

        }

        setText(emojiFreeText)

    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Background and text both turn gray on release or cancel, so the text merges with
                // the background.
                setBackgroundColor(resources.getColor(R.color.gray))
                setTextColor(ContextCompat.getColor(context, R.color.gray))
            }
        }
        return true
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
