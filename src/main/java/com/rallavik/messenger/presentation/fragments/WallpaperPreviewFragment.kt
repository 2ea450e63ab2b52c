/*
 * Shows one wallpaper color from the wallpaper_colors array as a full-screen preview background
 * and ties it into the activity's shared element enter transition. newInstance stores the shown
 * and starting positions as arguments. onCreate reads them and loads the color table, and
 * onCreateView then paints the background and names it for the transition. On a fresh start, only
 * the page whose position equals the starting one hides its background, resumes the postponed
 * transition and fades the color in when the transition ends. onDestroyView detaches that listener
 * again.
 */
package com.rallavik.messenger.presentation.fragments

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.rallavik.messenger.R

class WallpaperPreviewFragment : Fragment() {

    /**
     * Index into colors. It must be below colors.size, or the array access in onCreateView throws.
     */
    private var colorPosition: Int = 0
    /**
     * True only for the page that opened first when it is not being restored. For example,
     * starting 3 and position 3 with no saved state gives true. After a rotation it is false, so
     * the fade does not run again.
     */
    private var animateEnter: Boolean = false
    private lateinit var mAlbumImage: LinearLayout
    private var fadeMillis: Long = 0
    private var colors = IntArray(12)

    // Keeps the background hidden during the shared element transition and fades it in afterwards.
    private val transitionListener = object : Transition.TransitionListener {

        override fun onTransitionEnd(transition: Transition) {
            // The fade length comes from an integer resource that onCreate reads, so onCreate must
            // have run before the transition ends.
            mAlbumImage.animate().setDuration(fadeMillis).alpha(1f)
        }

        override fun onTransitionStart(transition: Transition) {
            mAlbumImage.alpha = 0f
        }

        override fun onTransitionCancel(transition: Transition) {}

        override fun onTransitionPause(transition: Transition) {}

        override fun onTransitionResume(transition: Transition) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startingPosition = arguments?.getInt(ARG_STARTING_COLOR_POSITION) ?: 0
        colorPosition = arguments?.getInt(ARG_COLOR_POSITION) ?: 0
        // A missing argument reads as 0 for both positions, so a fragment built without
        // newInstance counts as the starting page.
        animateEnter = savedInstanceState == null && startingPosition == colorPosition

        fadeMillis = resources.getInteger(R.integer.fragment_details_background_image_fade_millis).toLong()

        val attribute = resources.obtainTypedArray(R.array.wallpaper_colors)

        // The array is sized from the resource, which replaces the initial 12 slots. An entry that
        // is not a color reads as 0.
        colors = IntArray(attribute.length())
        for (i in colors.indices) {
            colors[i] = attribute.getColor(i, 0)
        }

        // recycle frees the TypedArray, so it must come after the last getColor call.
        attribute.recycle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_preview_wallpaper, container, false)


        mAlbumImage = view.findViewById(R.id.base_layout)

        mAlbumImage.setBackgroundColor(colors!![colorPosition])

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition name is the color's integer as text, so the matching view on the
            // starting screen must use the same value. Two positions with equal colors get equal
            // names.
            mAlbumImage.transitionName = colors!![colorPosition].toString()
        }
        if (animateEnter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAlbumImage.alpha = 0f // hide it until the transition is over
            activity?.window?.sharedElementEnterTransition?.addListener(transitionListener)
            // Within this class, only the starting page resumes the activity's postponed
            // transition, and it does so only after its view exists and has a name.
            activity?.startPostponedEnterTransition()
        }

        return view
    }

    override fun onDestroyView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition belongs to the window and can outlive this view. Removing the
            // listener stops it from calling into this fragment once the view is gone.
            activity?.window?.sharedElementEnterTransition?.removeListener(transitionListener)
        }
        super.onDestroyView()
    }


    /**
     * Returns null when the background is not within the visible area, so a caller can tell
     * whether this page is on screen.
     */
    fun getVisibleAlbumImage(): View? {
        return if (isVisibleInParent(activity?.window?.decorView, mAlbumImage))
            mAlbumImage
        else
            null
    }

    companion object {

        /**
         * Returns whether the child is visible within the hit rect of the given parent view.
         */
        private fun isVisibleInParent(parent: View?, child: View): Boolean {
            val frame = Rect()
            parent?.getHitRect(frame)
            return child.getLocalVisibleRect(frame)
        }

        private val ARG_COLOR_POSITION = "arg_color_position"
        private val ARG_STARTING_COLOR_POSITION = "arg_starting_color_position"

        fun newInstance(position: Int, startingPosition: Int): WallpaperPreviewFragment {
            val args = Bundle()
            args.putInt(ARG_COLOR_POSITION, position)
            args.putInt(ARG_STARTING_COLOR_POSITION, startingPosition)
            val fragment = WallpaperPreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
