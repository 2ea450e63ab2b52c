/*
 * Implements ImageLoader with Glide: each call loads the given path into the ImageView, showing a
 * transparent colour placeholder while loading, a fixed drawable on failure, and a cross-fade once
 * the image arrives.
 */
package app.ui.image

import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.app.gallery.R.color as AppColor
import app.gallery.DrawableIds
import app.media.loader.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class GlideImageLoader : ImageLoader {
    override fun loadImage(path: String, imageView: ImageView) {
        // Results are cached on disk in both source and transformed forms, but the memory cache is
        // bypassed, so repeated loads read from disk.
        Glide.with(imageView.context)
            .load(path)
            .apply(
                RequestOptions()
                    .placeholder(ColorDrawable(ContextCompat.getColor(imageView.context, AppColor.transparent_name_album_multimedia)))
                    .error(DrawableIds.noimage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }
}
