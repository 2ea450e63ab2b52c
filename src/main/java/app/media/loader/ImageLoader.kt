package app.media.loader

import android.widget.ImageView

/** Loads the picture at a file path into a view (GlideImageLoader). */
interface ImageLoader {
    fun loadImage(path: String, imageView: ImageView)
}
