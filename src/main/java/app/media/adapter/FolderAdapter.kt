/*
 * Shows a list of albums as rows with a cover image, a name and an item count, and reports taps on
 * a row through folderClick. setFolders replaces the backing list and rebinds every row. The view
 * holder reads that same list both when binding and when handling a click, so positions must stay
 * in step with it.
 */
package app.media.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gallery.Ids as MenuIds
import com.app.gallery.R.layout as StringIds
import app.media.loader.ImageLoader
import app.media.model.Album

class FolderAdapter(
    val imageLoader: ImageLoader,
    private val folderClick: (Album) -> Unit
) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

    /**
     * Holds its own copy of the albums: setFolders copies the elements in, so later changes to the
     * caller's list are not seen until the next setFolders call.
     */
    private val folders = arrayListOf<Album>()

    override fun getItemCount(): Int = folders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        return FolderViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(StringIds.item_albums, parent, false)
        )
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        holder.bind(position)
    }

    fun setFolders(folders: List<Album>) {
        this.folders.clear()
        this.folders.addAll(folders)
        notifyDataSetChanged()
    }

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView = itemView.findViewById(MenuIds.image)
        private val nameText: TextView = itemView.findViewById(MenuIds.tv_name)
        private val numberText: TextView = itemView.findViewById(MenuIds.tv_number)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the item is being removed or before layout,
                // and the tap is dropped in that case.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val folder = folders[position]
                folderClick(folder)
            }
        }

        fun bind(position: Int) {
            val resourcesFolder = folders[position]

            // The album's first image is used as the cover, so every album passed in needs at
            // least one image.
            imageLoader.loadImage(resourcesFolder.images[0].path,imageView)
            nameText.text = resourcesFolder.albumName
            numberText.text = resourcesFolder.images.size.toString()
        }
    }
}
