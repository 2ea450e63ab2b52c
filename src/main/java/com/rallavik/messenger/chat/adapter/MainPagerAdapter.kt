/*
 * Supplies the main screen's pager with its tab fragments and titles by position: 0 contacts, 1
 * dialogs, 2 admin. Any other index gets a placeholder fragment and an empty title. Only the
 * currently shown fragment is moved to the resumed state. As pages are created, instantiateItem
 * records each fragment's manager tag by position.
 */
package com.rallavik.messenger.chat.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.presentation.fragments.DialogsFragment
import com.rallavik.messenger.contacts.ContactsFragment
import com.rallavik.messenger.presentation.fragments.AdminFragment
import com.rallavik.messenger.presentation.fragments.PlaceHolderFragment

class MainPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Maps a page position to the tag the fragment manager assigned to that page's fragment.
     */
    private val fragmentTags = SparseArray<String>()

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ContactsFragment.newInstance()
            1 -> DialogsFragment.newInstance()
            2 -> AdminFragment.newInstance()
            else -> PlaceHolderFragment.newInstance()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> {
                ApplicationSingleton.getResource().getString(R.string.SectionsPagerAdapterContactsSection)
            }
            1 -> {
                ApplicationSingleton.getResource().getString(R.string.SectionsPagerChatsSection)
            }
            2 -> {
                ApplicationSingleton.getResource().getString(R.string.SectionsPagerAdminSection)
            }
            else -> {
                ""
            }
        }
    }

    override fun getCount(): Int {
        // Evaluates to 2, so the pager asks getItem and getPageTitle only for positions 0 and 1.
        return 3 - 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass returns the fragment already attached for this position if there is one,
        // otherwise one built by getItem; the tag is recorded in either case.
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment) {
            val fragmentTag = fragment.getTag()
            fragmentTags.put(position, fragmentTag)
        }
        return fragment
    }
}
