/*
 * Keeps one process-wide config and application context, which a fluent Builder fills in. Each
 * setter writes straight into the shared config and returns the Builder. Each open method checks
 * that a type is set, overrides some settings, then launches an activity, so the setters must be
 * called before it. Values left by an earlier Builder carry over unless they are set again.
 */
package app.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import app.media.model.MediaItem
import app.ui.listener.GalleryListener
import com.rallavik.multimedia.presentation.activities.AlbumsActivity
import com.rallavik.multimedia.presentation.activities.ViewerActivity

@SuppressLint("StaticFieldLeak")
object Gallery {
	
	lateinit var context: Context
	
	val config = MultimediaConfig()
	
	class Builder(private val activity: Activity) {
		// Stores the application context rather than the activity. This must run before anything
		// reads Gallery.context.
		init { context = activity.applicationContext }
		
		// Records only this Builder's own call, so openAlbums ignores a maxSelection left in
		// config by an earlier Builder.
		private var maxSelection: Int? = null
		
		fun setTitle(title: String): Builder {
			config.nameUser = title
			return this
		}
		
		fun setMaxSelection(i: Int): Builder {
			config.maxSelection = i
			maxSelection = i
			return this
		}
		
		fun setListener(listener: GalleryListener): Builder {
			config.listener = listener
			return this
		}
		
		fun setShowVideos(boolean: Boolean): Builder {
			config.showVideos = boolean
			return this
		}
		
		fun setEnableWatermark(boolean: Boolean): Builder {
			config.enableWatermark = boolean
			return this
		}
		
		fun setType(type: Int): Builder {
			config.type = type
			return this
		}
		
		fun setSelectedPhotos(imagesMultimediaEntity: ArrayList<MediaItem>): Builder {
			config.selectedPhotos = imagesMultimediaEntity
			
			return this
		}
		
		fun openAlbums() {
			check(config.type != -1) { "You need to set a gallery type first" }
			
			// Falls back to 16 unless setMaxSelection was called on this Builder.
			config.maxSelection = maxSelection ?: 16
			
			AlbumsActivity.launch(activity)
		}
		
		fun openViewer() {
			check(config.selectedPhotos.isNotEmpty()) { "You need to provide a file first" }
			check(config.type != -1) { "You need to set a gallery type first" }
			
			config.maxSelection = 1
			
			ViewerActivity.launch(activity)
		}
		
		
		fun openImages() {
			check(config.type != -1) { "You need to set a gallery type first" }
			
			config.showVideos = false
			config.enableWatermark = false
			config.maxSelection = 1
			
			AlbumsActivity.launch(activity)
		}
	}
}
