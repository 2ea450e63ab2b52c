/*
 * Draws a circular progress indicator made of a stroked circle outline and a filled pie wedge
 * whose size follows the drawable's level. onBoundsChange builds the rectangles that draw reads,
 * so bounds must be set before the first draw. One Paint serves both shapes, so color, alpha and
 * filter apply to both.
 */
package com.rallavik.messenger.ui.components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class CircularProgressDrawable : Drawable() {
    private var paint: Paint
    private var startAngle: Float = 0f
    private var sweepAngle: Float = 0f
    private var ovalBounds: RectF? = null
    private var arcBounds: RectF? = null

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        // Rotating by -90 degrees about the center moves angle 0 to the top, so the wedge grows
        // clockwise from twelve o'clock.
        val rotation = -90.0f

        val saveCount = canvas.save()
        canvas.rotate(rotation, this.bounds.centerX().toFloat(), this.bounds.centerY().toFloat())
        paint.style = Paint.Style.STROKE
        canvas.drawOval(ovalBounds!!, paint)
        paint.style = Paint.Style.FILL
        // Passing true for useCenter closes the arc through the center, which fills a pie slice
        // rather than a band.
        canvas.drawArc(arcBounds!!, startAngle, sweepAngle, true, paint)
        canvas.restoreToCount(saveCount)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.arcBounds = RectF(bounds)
        // Both fields refer to the same RectF, so the inset below shrinks the oval as well as the
        // arc.
        this.ovalBounds = this.arcBounds
        // The inset is half the stroke width plus 0.5. With the default stroke width of 0, each
        // side moves in by 0.5 px.
        val diff = paint.strokeWidth / 2.0f + 0.5f
        if (this.arcBounds != null) {
            this.arcBounds!!.inset(diff, diff)
        }

    }

    override fun onLevelChange(level: Int): Boolean {
        // Level 100 maps to 360 degrees and level 25 maps to 90 degrees. Levels above 100 sweep
        // past a full turn.
        var levelDegree = (level.toFloat() * 360.0f / 100.0f)
        levelDegree += this.startAngle
        val ret = levelDegree != this.sweepAngle
        this.sweepAngle = levelDegree
        return ret
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }
}
