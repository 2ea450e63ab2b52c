/*
 * Computes each cell's offsets from its column (adapter position mod spanCount), splitting
 * spacingPx between a cell's left and right so that every column ends up the same width; it
 * assumes each item takes one span.
 */
package com.rallavik.multimedia.presentation.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Even gaps of spacingPx between the cells of a grid of spanCount columns; includeEdge adds them at the borders too. */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacingPx: Int, private val includeEdge: Boolean) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        if (includeEdge) {
            // With spanCount 3 and spacingPx 12, the columns get left/right 12/4, 8/8 and 4/12, so
            // every gap between cells is 4+8 = 12.
            outRect.left = spacingPx - column * spacingPx / spanCount
            outRect.right = (column + 1) * spacingPx / spanCount
            if (position < spanCount) outRect.top = spacingPx
            outRect.bottom = spacingPx
        } else {
            outRect.left = column * spacingPx / spanCount
            outRect.right = spacingPx - (column + 1) * spacingPx / spanCount
            if (position >= spanCount) outRect.top = spacingPx
        }
    }
}
