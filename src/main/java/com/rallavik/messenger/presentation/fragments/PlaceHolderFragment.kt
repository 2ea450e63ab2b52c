package com.rallavik.messenger.presentation.fragments

import androidx.fragment.app.Fragment

/**
 * Use the [PlaceHolderFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class PlaceHolderFragment : Fragment() {

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment PlaceHolderFragment.
         */
        fun newInstance() = PlaceHolderFragment()
    }
}
