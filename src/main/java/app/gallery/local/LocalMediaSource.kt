/*
 * Queries the device media store for images, and videos too when requested, and groups the rows
 * into albums keyed by bucket name. The work and the callback run in a coroutine launched on
 * GlobalScope, not on the caller's thread. Rows are read from last to first, so with the ascending
 * date-added sort each album lists its newest items first.
 */
package app.gallery.local

import android.content.Context
import android.provider.MediaStore
import app.logging.core.Logger
import app.media.model.Album
import app.media.model.MediaItem
import app.media.source.AlbumSource
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lib.async.core.runAsync as doAsync

class LocalMediaSource(private val context: Context) : AlbumSource {
	
	private val projection = arrayOf(
		MediaStore.Files.FileColumns._ID,
		MediaStore.Files.FileColumns.DATA,
		MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Files.FileColumns.MIME_TYPE)
	
	override fun loadAlbums(showVideos: Boolean, callback: (List<Album>) -> Unit) {
		doAsync {
			GlobalScope.launch {
				val cursor = if (showVideos) {
					// The Files table holds other file kinds as well, so the selection keeps only
					// image and video rows.
					val selection = (MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
						MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
						MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
					
					context.contentResolver.query(
						MediaStore.Files.getContentUri("external"),
						projection,
						selection,
						null,
						MediaStore.Files.FileColumns.DATE_ADDED)
				}
				else {
					context.contentResolver.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection,
						null,
						null,
						MediaStore.Images.Media.DATE_ADDED)
				}
				
				val albumsMap = hashMapOf<String, Album>()
				val allMedia = arrayListOf<MediaItem>()
				
				try {
				if (cursor!!.moveToLast()) {
					do {
						val id = cursor.getLong(cursor.getColumnIndex(projection[0]))
						
						val data = cursor.getString(cursor.getColumnIndex(projection[1]))
						
						// Rows with no bucket name all share one fallback album.
						val album = cursor.getString(cursor.getColumnIndex(projection[2])) ?: "All Media"
						
						val mimeType = cursor.getString(cursor.getColumnIndex(projection[3]))
						
						// Only null or empty paths are skipped; whether the file exists is not
						// checked.
						if (toFile(data) == null) {
							continue
						}
						
						val imageItem = MediaItem(id, data, "")
						allMedia.add(imageItem)
						
						var albumImages = albumsMap[album]
						
						// The album type comes from the first row met, which is its newest item.
						// For example, a bucket whose newest item is a video gets type 1 even if
						// every other item is an image.
						if (albumImages == null) {
							// 1 marks a video album, 0 an image album
							val albumType = if (mimeType?.startsWith("video") == true) {
								1
							}
							else {
								0
							}
							albumImages = Album(album, albumType)
							albumsMap[album] = albumImages
						}
						
						albumImages.images.add(imageItem)
					}
					while (cursor.moveToPrevious())
				}
				}
				finally {
					cursor?.close()
				}
				
				// The album order follows the hash map, not date or name.
				val albums = ArrayList<Album>(albumsMap.values)
				Logger.log("Device with ${albums.size} albums and ${allMedia.size} files in total")
				
				callback(albums)
			}
		}
	}
	
	/**
	 * Returns null for a null or empty path, or if constructing the File throws.
	 */
	private fun toFile(path: String?): File? {
		return try {
			if (path == null || path.isEmpty()) {
				null
			}
			else {
				File(path)
			}
		}
		catch (ex: Exception) {
			null
		}
	}
}
