/*
 * Paints a repeated, semi-transparent white text watermark in a grid over the image view. The
 * view's image is set to a transparent background in every constructor. The Paint, the text width
 * and the grid size are computed once, on the first onDraw. Every later draw reuses them, so mask
 * text set after that first draw is drawn with the old spacing.
 */
package com.rallavik.messenger.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Display
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView

class RepeatableTextView : AppCompatImageView {

    private var maskText: String? = null
    private var paint: Paint? = null
    private var textWidth: Float = 0.toFloat()

    private var columns: Int = 0
    private var rows: Int = 0


    constructor(context: Context) : super(context) {
        // clear background
        setImageResource(android.R.drawable.screen_background_dark_transparent)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // clear background
        setImageResource(android.R.drawable.screen_background_dark_transparent)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // clear background
        setImageResource(android.R.drawable.screen_background_dark_transparent)
    }

    /**
     * Outside edit mode this must be called before the view first draws, because onDraw measures
     * and draws maskText and dereferences it with !!.
     */
    fun setMaskText(maskText: String) {
        this.maskText = maskText
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (paint == null) {
            val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            super.onDraw(Canvas(bitmap))
            BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

            paint = Paint()
            paint!!.textSize = 65f
            paint!!.color = Color.WHITE
            paint!!.alpha = 60

            // In the layout editor the fixed sample string is measured instead, so the preview
            // does not depend on mask text being set.
            textWidth = if (!isInEditMode)
                paint!!.measureText(maskText)
            else paint!!.measureText("RallaVik-Chat")

            val manager : WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display : Display = manager.defaultDisplay
            val size : Point = Point()
            display.getSize(size)
            val int_width : Int = size.x
            val int_height : Int = size.y


            // Columns come from the display width, not the view width. For example, a 1080 px
            // screen with 300 px of text gives 3 columns.
            columns = Math.round(int_width.toFloat()).toFloat().div(textWidth).toInt()
            // Rows come from the display height divided by the 90 px row step. A 1920 px screen
            // gives 21 rows.
            rows = Math.round(int_height.toFloat()) / 90
        }


        var x = 0
        var y: Int
        var col = 0
        // The loops use <=, so one extra column and one extra row are drawn. With 3 columns and 21
        // rows that makes a 4 by 22 grid.
        while (col <= columns) {
            y = 0
            var row = 0
            while (row <= rows) {
                if (!isInEditMode)
                    canvas.drawText(maskText!!, x.toFloat(), y.toFloat(), paint!!)
                else canvas.drawText("RallaVik-Chat", x.toFloat(), y.toFloat(), paint!!)

                y += 90
                row++
            }
            // Columns are placed one text width plus a 12 px gap apart.
            x += textWidth.toInt() + 12

            col++
        }
    }

}
