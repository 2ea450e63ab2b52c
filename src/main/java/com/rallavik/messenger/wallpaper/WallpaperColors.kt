/*
 * Reads the wallpaper_colors resource array into an IntArray, where an entry with no color reads
 * as 0, and then recycles the typed array.
 */
package com.rallavik.messenger.wallpaper

import android.content.Context
import com.rallavik.messenger.R

class WallpaperColors(private val context: Context) {
    fun loadColors(): IntArray {
        val colors = context.resources.obtainTypedArray(R.array.wallpaper_colors)
        val values = IntArray(colors.length())
        for (i in values.indices) {
            values[i] = colors.getColor(i, 0)
        }
        colors.recycle()

        return values
    }
}
