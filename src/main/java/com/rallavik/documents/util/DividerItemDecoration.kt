/*
 * Draws the theme's list divider under each visible RecyclerView child. Its horizontal bounds are
 * fixed per pass, and each child supplies only the vertical position.
 */
package com.rallavik.documents.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

// Draws the list divider below each child, inset 72dp on the left and 16dp on the right
class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }

    private val divider: Drawable?

    init {
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Both insets go through dpToPx, which rounds up, and are measured from the parent's
        // padding edges.
        val left = parent.paddingLeft +  AppUtils.Helpers.dpToPx(72f, parent.context)
        val right = parent.width - parent.paddingRight - AppUtils.Helpers.dpToPx(16f, parent.context)

        val childCount = parent.childCount
        (0 until childCount).forEach { i ->
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider!!.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }
}
