/*
 * Feeds every touch to a ScaleGestureDetector whose callback multiplies the zoom, clamps it and
 * applies it as the view's own scaleX, scaleY and pivot, so the whole view is scaled rather than
 * the image inside it.
 */
package com.rallavik.multimedia.presentation.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An ImageView the user zooms with two fingers (1x to 4x, around the pinch point). */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var zoom = 1f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 4f)
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = zoom
            scaleY = zoom
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        // Claiming ACTION_DOWN keeps the rest of the gesture coming to the detector even when the
        // view itself is not clickable.
        return detector.isInProgress || super.onTouchEvent(event) || event.actionMasked == MotionEvent.ACTION_DOWN
    }
}
