/*
 * Builds the pair of draggable trim handles for the video trimmer. The factory creates two Thumb
 * instances, each holding a decoded drawable bitmap and its size, while callers move them through
 * the public posX, posY and scale fields. Index, bitmap and size can only be changed inside the
 * class through updateBitmap.
 */
package com.rallavik.messenger.videocompress.trimmervideo.view

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.rallavik.messenger.R
import java.util.Vector

class Thumb private constructor() {

    var index: Int = 0
        private set

    var bitmap: Bitmap? = null
        private set

    var width: Int = 0
        private set

    private var height: Int = 0

    var posX: Float = 0.toFloat()
    var posY: Float = 0.toFloat()
    var scale: Float = 0.toFloat()

    /**
     * Size fields are only refreshed for a non-null bitmap, so a failed decode leaves width and
     * height at 0.
     */
    private fun updateBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        if (bitmap != null) {
            width = bitmap.width
            height = bitmap.height
        }
    }

    companion object ThumbFactory {

        fun createThumbs(resources: Resources): List<Thumb> {
            val thumbs = Vector<Thumb>()

            // Creates exactly two thumbs: index 0 gets the _left handle drawable and index 1 the
            // _right one.
            for (i in 0..1) {
                val thumb = Thumb()
                thumb.index = i
                if (i == 0) {
                    thumb.updateBitmap(BitmapFactory.decodeResource(resources, R.drawable.apptheme_text_select_handle_left))
                } else {
                    thumb.updateBitmap(BitmapFactory.decodeResource(resources, R.drawable.apptheme_text_select_handle_right))
                }

                thumbs.add(thumb)
            }

            return thumbs
        }

        /**
         * Reads only the first thumb, so both thumbs are taken to share one size, and an empty
         * list throws.
         */
        fun getThumbWidth(thumbs: List<Thumb>): Int {
            return thumbs[0].width
        }

        fun getThumbHeight(thumbs: List<Thumb>): Int {
            return thumbs[0].height
        }
    }
}
