/*
 * Draws a themed divider line under every visible RecyclerView row. The line is indented 72dp from
 * the left padding and 16dp from the right padding. The divider drawable is read once from the
 * context's theme when the decoration is constructed.
 */
package com.rallavik.messenger.ui.components

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.utils.ChatUtils

class ListDividerDecoration( context : Context) : RecyclerView.ItemDecoration() {

    private val divider: Drawable?

    companion object {
        private val ATTRS : IntArray = intArrayOf(android.R.attr.listDivider)
    }

    init {

        val attrs : TypedArray = context.obtainStyledAttributes(ATTRS)
        // This value is null when the theme defines no listDivider. In that case the divider!! in
        // onDraw throws on the first draw.
        this.divider = attrs.getDrawable(0)
        attrs.recycle()

    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        // The dp offsets are converted to pixels on every draw, using the RecyclerView's own
        // context.
        val left : Int = parent.paddingLeft + ChatUtils.dpToPx(72f, parent.context)
        val right : Int = parent.width - parent.paddingRight - ChatUtils.dpToPx(16f, parent.context)

        val childCount : Int= parent.childCount

        for (i in 0 until childCount) {
            val child : View = parent.getChildAt(i)

            val params : RecyclerView.LayoutParams = child.layoutParams as RecyclerView.LayoutParams

            // Each divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height. This includes the last visible row.
            val top : Int= child.bottom + params.bottomMargin
            val bottom : Int = top + this.divider!!.intrinsicHeight

            this.divider.setBounds(left, top, right, bottom)
            this.divider.draw(c)
        }
    }

}
