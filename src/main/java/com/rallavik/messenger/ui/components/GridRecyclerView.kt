/*
 * A RecyclerView that always uses a GridLayoutManager and sets its span count on every measure,
 * either to a fixed column count or to as many columns of a given width as fit. Both values come
 * from XML attributes read in setup, which every constructor calls.
 */
package com.rallavik.messenger.ui.components

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R

/**
 * This class is a RecyclerView having a grid layout
 */
class GridRecyclerView : RecyclerView {

    private var columnWidth = -1
    private var columnCount = 3
    private var layoutManager: GridLayoutManager? = null
    private fun setup(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            val styleArray = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth, R.attr.columnNumber))
            columnWidth = styleArray.getDimensionPixelSize(0, -1)
            // With attributes present, a missing columnNumber reads as 0 and switches to
            // width-based spans; without attributes the count stays 3.
            columnCount = styleArray.getInteger(1, 0)
            styleArray.recycle()
        }

        layoutManager = GridLayoutManager(this.context, 3)
        setLayoutManager(layoutManager)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        // A column count of 0 means the span count follows the column width
        if (columnCount == 0) {
            if (columnWidth > 0) {
                // Example: measured width 1080 with columnWidth 300 gives 3 spans; width 200 gives
                // 0, raised to 1. Without a positive column width the span count keeps its last
                // value, 3 at first.
                val spanCount = Math.max(1, measuredWidth / columnWidth)
                layoutManager!!.spanCount = spanCount
            }
        } else {
            layoutManager!!.spanCount = columnCount
        }
    }

    constructor(context: Context) : super(context) {
        setup(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setup(context, attrs)
    }


}
