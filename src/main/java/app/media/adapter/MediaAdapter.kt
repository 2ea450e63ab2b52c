/*
 * Shows a grid of media items, each with a video marker and a selection check, and forwards taps
 * and long presses to a MediaListener. A short tap calls selectItem and a long press calls
 * startSelection. The adapter keeps a reference to the caller's list rather than a copy, and reads
 * each item's isSelected flag when binding. Selection flags are changed on the items themselves,
 * so the check icons only follow after a rebind.
 */
package app.media.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gallery.Ids as MenuIds
import com.app.gallery.R.layout as StringIds
import app.media.listener.MediaListener
import app.media.loader.ImageLoader
import app.media.model.MediaItem
import app.media.permission.MediaTypes

class MediaAdapter(
    val imageLoader: ImageLoader,
    val listener: MediaListener
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

    /**
     * Replaced as a whole by setMultimediaEntities. The list is shared with the caller, so changes
     * the caller makes appear on the next rebind.
     */
    private var multimediaEntities = ArrayList<MediaItem>()

    /**
     * Resets isSelected on every item and rebinds all rows so that every check icon hides. Other
     * flags, such as isChecked, are left unchanged.
     */
    fun clearSelection() {
        val total: Int = multimediaEntities.size
        for (i in 0 until total) {
            if (multimediaEntities[i].isSelected) {
                multimediaEntities[i].isSelected = false
            }
        }
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int = multimediaEntities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        return MediaViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(StringIds.single_album_multimedia, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(position)
    }

    fun setMultimediaEntities(folderAlbum: ArrayList<MediaItem>) {
        multimediaEntities = folderAlbum
        notifyDataSetChanged()
    }

    inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {

        private val photoPreview: ImageView = itemView.findViewById(MenuIds.photo_preview)
        private val checkSelect: ImageView = itemView.findViewById(MenuIds.checkSelect)

        private val videoDuration: TextView = itemView.findViewById(MenuIds.video_duration)
        private val videoLayout: RelativeLayout = itemView.findViewById(MenuIds.viewMediaVideo)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        private fun updateCheck(item: MediaItem) {
            if (item.isSelected) {
                checkSelect.visibility = View.VISIBLE
            } else
                checkSelect.visibility = View.GONE
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            listener.selectItem(multimediaEntities[position])
        }

        override fun onLongClick(v: View): Boolean {
            val position = adapterPosition
            // Returning true consumes the long press, so no ordinary click follows it, even when
            // the position is gone.
            if (position == RecyclerView.NO_POSITION) return true
            listener.startSelection(multimediaEntities[position])
            return true
        }

        fun bind(position: Int) {
            val item = multimediaEntities[position]

            // Video rows show the overlay with a fixed label. Other rows hide it, which also
            // clears an overlay left behind by a recycled view.
            if (MediaTypes.isVideo(item)) {
                videoLayout.visibility = View.VISIBLE
                videoDuration.text = "Video"
            } else {
                videoLayout.visibility = View.GONE
            }

            updateCheck(item)
            imageLoader.loadImage(item.path,photoPreview)
        }
    }
}
