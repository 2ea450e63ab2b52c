/*
 * Shows an image clipped to a rounded rectangle. The view's measured height is fixed at two thirds
 * of its width. On each draw, the clip path is rebuilt from the current canvas size before the
 * image is painted through it.
 */
package com.rallavik.messenger.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class SquareImageView : AppCompatImageView {

    private var clipPath: Path? = null
    private var bounds: RectF? = null

    constructor(context: Context) : super(context) {
        initPath()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPath()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initPath()
    }

    private fun initPath() {
        clipPath = Path()
    }

    protected override fun onDraw(canvas: Canvas) {
        // Bounds come from the canvas size and are updated on every draw.
        if (bounds == null) {
            bounds = RectF()
        }
        bounds!!.set(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        if (clipPath != null) {
            // rebuild the contour so it does not pile up on every redraw
            clipPath!!.reset()
            // The corner radius is 20, in pixels, and lives in the companion object, so it is
            // shared by every instance.
            clipPath!!.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.clipPath(clipPath!!)
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        // The height is the width divided by 1.5, truncated. A width of 300 gives a height of 200,
        // and a width of 301 also gives 200.
        setMeasuredDimension(width, (width / 1.5).toInt())
    }

    companion object {

        private var cornerRadius = 20f
    }


}
