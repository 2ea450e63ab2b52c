/*
 * Shows a blurred copy of its bitmap and, while a finger is down, a sharp horizontal band of the
 * real image at the touch height with a watermark text repeated across it. The image is drawn into
 * an offscreen bitmap made on the first sized draw, and a BitmapShader over that bitmap paints the
 * sharp band onto the real canvas. setImageBitmap prepares the blurred copy and text color,
 * onTouchEvent records the touch height and redraws, and a ScrollBarListener hears when the touch
 * is held or released.
 */
package com.rallavik.messenger.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.palette.graphics.Palette
import com.rallavik.messenger.R
import com.rallavik.messenger.utils.ChatUtils

class PeekThroughImageView : AppCompatImageView {
    /**
     * Half the band height, read from a dimension resource by each constructor.
     */
    private val radius: Float
    private var canvas: Canvas? = null
    private var touchOffset = 0f
    private var screenWidth = 0
    private var touching = false
    private var textWidth = 0f
    private var repeatCount = 0
    private var watermarkBitmap: Bitmap? = null
    private lateinit var rect: Rect
    private val shaderPaint = Paint()
    private val textPaint = Paint()
    private var scrollBarListener: ScrollBarListener? = null
    private var waterMark = " "
    /**
     * Watermark opacity from 0 to 1; 0.7 gives alpha (0.7 * 255).toInt() = 178. Only initCanvas
     * reads it, so later changes are ignored.
     */
    var watermarkLevel = 0.7f

    constructor(context: Context) : super(context) {
        radius = context.resources.getDimensionPixelSize(R.dimen.peek_through_radius).toFloat()
    }

    private fun createPalette(bitmap: Bitmap): Palette {
        return Palette
                .from(bitmap)
                .generate()
    }

    /**
     * The listener only removes itself on the first layout pass.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // Until the view has a height, initCanvas does nothing and this draw is skipped; the next
        // draw tries again.
        if (this.canvas == null) {
            initCanvas()
            if (this.canvas == null) {
                return
            }
        }
        // Draws the image into the offscreen bitmap, not on screen; only the blurred copy and the
        // shader band below make it visible.
        super.onDraw(this.canvas)
        if (watermarkBitmap != null) {
            canvas.drawBitmap(watermarkBitmap!!, null, rect, null)
        }
        if (touching) {
            // The band covers touchOffset ± radius; with radius 40 at touchOffset 500 it spans y
            // 460 to 540.
            canvas.drawRect(0f, touchOffset - radius, screenWidth.toFloat(), touchOffset + radius, shaderPaint)

            // Repeat the watermark text across the screen width at the touch position
            run {
                var x = 0f
                var i = 0
                while (i <= repeatCount) {
                    if (!isInEditMode) {
                        canvas.drawText(waterMark, x, touchOffset, textPaint)
                    } else {
                        canvas.drawText("Example App", x, touchOffset, textPaint)
                    }
                    x += textWidth + 12
                    i++
                }
            }
        }
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        val action = motionEvent.action
        // Every action except ACTION_UP and ACTION_CANCEL is reported as held.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (scrollBarListener != null) {
               scrollBarListener!!.onTouchReleased()
            }
        } else {
            if (scrollBarListener != null) {
                scrollBarListener!!.onTouchHeld()
            }
        }
        // Any other action, such as a second pointer going down, still reports held to the
        // listener but clears touching, so the band is not drawn.
        touching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
        // The band is centred 32 dp above the finger, converted to pixels for this context.
        touchOffset = motionEvent.y - ChatUtils.dpToPx(32.0f, context)
        invalidate()
        return true
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        if (bm != null) {
            // The blurred bitmap fills the whole view as background; text takes the dominant
            // swatch's body text color, or black when the palette finds no swatch.
            watermarkBitmap = ChatUtils.blurBitmap(bm, 1f, 200)
            val color = createPalette(bm).dominantSwatch
            textPaint.color = color?.bodyTextColor ?: Color.BLACK
        }
    }

    fun setScrollBarListener(scrollBarListener: ScrollBarListener) {
        this.scrollBarListener = scrollBarListener
    }

    fun setWaterMark(waterMark: String, watermarkLevel: Float) {
        // An empty watermark keeps the previous one, a single space at first; since initCanvas
        // measures the width once, a watermark set later keeps the old spacing.
        if (waterMark.isNotEmpty()) {
            waterMark.also { this.waterMark = it }
        }
        this.watermarkLevel = watermarkLevel
    }

    private fun initCanvas() {
        val viewHeight = height
        if (viewHeight > 0) {
            val viewWidth = width
            val bmOverlay = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bmOverlay)
            val mShader = BitmapShader(bmOverlay, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shaderPaint.shader = mShader
            rect = Rect(0, 0, width, height)
            textPaint.textSize = 65.0f
            textPaint.alpha = (watermarkLevel * 255).toInt()
            textWidth = if (!isInEditMode) {
                textPaint.measureText(waterMark)
            } else {
                textPaint.measureText("mask")
            }
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display?.getSize(size)
            screenWidth = size.x
            // The loop draws repeatCount + 1 copies: screen width 1080 and textWidth 200 give 5.4,
            // truncated to 5, so six copies at x 0, 212, 424, 636, 848 and 1060.
            repeatCount = (Math.round(screenWidth.toFloat()) / textWidth).toInt()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        radius = context
                .resources.getDimensionPixelSize(R.dimen.peek_through_radius)
                .toFloat()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        radius = context.resources.getDimensionPixelSize(R.dimen.peek_through_radius).toFloat()
    }
}
