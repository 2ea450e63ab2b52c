/*
 * Pages through media items one full-screen fragment at a time, reading the caller's list
 * directly.
 */
package app.media.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import app.media.model.MediaItem
import com.rallavik.multimedia.presentation.fragments.FragmentPhoto

class MediaPagerAdapter(
    manager: FragmentManager,
    private val multimediaEntities: ArrayList<MediaItem>
) : FragmentStatePagerAdapter(manager) {

    fun getMultimediaEntity(position: Int): MediaItem = multimediaEntities[position]

    override fun getCount(): Int = multimediaEntities.size

    override fun getItem(position: Int): Fragment =
        FragmentPhoto.newInstance(multimediaEntities[position])

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
    }

    /**
     * Removes the first item equal to the argument. MediaItem does not override equals, so this
     * matches by identity.
     */
    fun removeEntity(multimediaEntity: MediaItem) {
        multimediaEntities.remove(multimediaEntity)
        notifyDataSetChanged()
    }

    fun refresh() = notifyDataSetChanged()

    /**
     * POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged, so
     * the pages after a removed item show the right entity.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE
}
