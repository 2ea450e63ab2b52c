package com.rallavik.messenger.presentation.fragments

import androidx.fragment.app.Fragment

/**
 * Use the [AdminFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AdminFragment : Fragment() {

    /**
     * The fragment takes no arguments, so the factory only calls the no-argument constructor,
     * which the framework also uses when recreating fragments.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AdminFragment.
         */
        fun newInstance() = AdminFragment()
    }
}
