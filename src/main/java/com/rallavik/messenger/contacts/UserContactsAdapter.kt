/*
 * Lists API users in the item_contact layout and lets several be picked through a MultiSelector
 * shared by the adapter and every holder. entries is the same list object passed to the
 * constructor, so replaceEntries clears and refills the caller's list too. A tap on a row goes to
 * the selector's tapSelection. Each bind hands the holder back to the selector so the row shows
 * its own selection state.
 */
package com.rallavik.messenger.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.network.api.responses.UserApiResponse
import de.hdodenhof.circleimageview.CircleImageView
import com.bignerdranch.android.multiselector.MultiSelector
import com.bignerdranch.android.multiselector.SwappingHolder

class UserContactsAdapter(users: ArrayList<UserApiResponse>, mMultiSelector: MultiSelector) : RecyclerView.Adapter<UserContactsAdapter.UserViewHolder>() {

    private val selector = mMultiSelector
    private val entries : ArrayList<UserApiResponse> = users

    fun replaceEntries(filteredEntries : ArrayList<UserApiResponse>) {
        entries.clear()
        entries.addAll(filteredEntries)
        notifyDataSetChanged()
    }

    class UserViewHolder(v: View, mMultiSelector: MultiSelector) : SwappingHolder(v, mMultiSelector), View.OnClickListener {
        private val selector = mMultiSelector

        init {
            // Runs at each holder's creation, before the views are looked up, and keeps the shared
            // selector in selectable mode.
            selector.setSelectable(true)
        }

        val nameView = v.findViewById(R.id.contact_username) as TextView
        val subtitleView = v.findViewById(R.id.item_subtitle) as TextView
        val avatarView = v.findViewById(R.id.contactAvatarView) as CircleImageView
        val mobileView = v.findViewById(R.id.item_mobile) as TextView

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            selector.tapSelection(this)
        }

    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val listItem= inflater.inflate(R.layout.item_contact,parent,false)
        return UserViewHolder(listItem, selector)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = entries[position]
        // With a null lastName only firstName is shown, with no trailing space.
        if (user.lastName != null) {
            holder.nameView.setText(user.firstName + " " + user.lastName)
        } else {
            holder.nameView.setText(user.firstName)
        }

        // The subtitle is hidden in every row, and the avatar below is always the placeholder
        // drawable.
        holder.subtitleView.setVisibility(View.GONE)

        if (user.mobilePhone != null) {
            holder.mobileView.setText(user.mobilePhone)
            holder.mobileView.setVisibility(View.VISIBLE)
        } else {
            holder.mobileView.setVisibility(View.GONE)
        }
        holder.avatarView.setImageResource(R.drawable.no_picture)
        // Holders are reused, so the selection shown is that of this row's position.
        selector.bindHolder(holder, position, holder.itemId)
    }
}
