/*
 * Groups media items under an album name and a numeric type.
 */
package app.media.model

data class Album(
    val albumName: String,
    val type: Int,
    val images: ArrayList<MediaItem> = ArrayList()
)
