/*
 * Lists SelectableContact rows and reports taps through the callback given to the constructor.
 * Binding fills the name, loads the avatar with Glide or shows a placeholder, and paints the
 * background from the item's selected flag. A tap only repaints the row with the opposite state
 * and calls the callback. It does not change the flag, so the next bind paints whatever the flag
 * holds then.
 */
package com.rallavik.messenger.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rallavik.messenger.R
import com.rallavik.messenger.chatview.SelectableContact
import com.rallavik.messenger.utils2.makeGone
import de.hdodenhof.circleimageview.CircleImageView

class ContactListAdapter(val callback: (SelectableContact) -> Unit, private var items: ArrayList<SelectableContact>) :
    RecyclerView.Adapter<ContactListAdapter.ContactListViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(viewHolder: ContactListViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
        return ContactListViewHolder(view)
    }

    fun setItems(items: ArrayList<SelectableContact>) {
        // The caller's list itself is kept, not a copy, so the caller's later edits are read on
        // the next bind or item count.
        this.items = items
        notifyDataSetChanged()
    }

    inner class ContactListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val frameLayout: LinearLayout = itemView.findViewById(R.id.frameLayoutContact)
        private val nameView: TextView = itemView.findViewById(R.id.contact_username)
        private val subtitleView: TextView = itemView.findViewById(R.id.item_subtitle)
        private val avatarView: CircleImageView = itemView.findViewById(R.id.contactAvatarView)

        private fun applyBackground(state: Boolean) {
            if (state) {
                frameLayout.setBackgroundResource(R.color.PrimaryLight)
            } else {
                frameLayout.background = null
            }
        }

        fun bind(viewModel: SelectableContact) {
            nameView.text = viewModel.contact.displayName
            subtitleView?.makeGone()

            // Glide ties the request to avatarView, so a new load on a recycled row replaces the
            // older one. With no avatar, the placeholder is set instead.
            viewModel.contact.avatar?.let { avatarProfile ->
                Glide.with(avatarView.context).load(avatarProfile).into(avatarView)
            } ?: run {
                avatarView.setImageResource(R.drawable.no_picture)
            }

            applyBackground(viewModel.selected)

            frameLayout.setOnClickListener {
                // The row is painted with the inverted flag at once, while viewModel.selected
                // itself stays unchanged here.
                applyBackground(!viewModel.selected)
                callback(viewModel)
            }

        }
    }
}
