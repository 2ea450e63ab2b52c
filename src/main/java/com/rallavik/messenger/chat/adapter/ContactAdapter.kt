/*
 * Shows contacts as tappable rows and tracks which of them the user has selected. setContacts
 * loads a copy of the rows. Each bind fills the name and avatar, decoding avatar bytes off the
 * bind call, and wires a click that flips the row's flag, repaints it, updates selectedContacts
 * and reports the new count to the listener. The listener must be set before the first tap, and
 * setContacts does not clear the selection list.
 */
package com.rallavik.messenger.chat.adapter

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.chatview.ContactSelection
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactAdapter : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {
    private var contacts = ArrayList<ContactSelection>()
    /**
     * Selected rows, kept unique by contact jid; its size is the count passed to the listener.
     */
    private val selectedContacts = ArrayList<ContactSelection>()

    fun setContacts(contacts: ArrayList<ContactSelection>) {
        this.contacts.clear()
        // Copying keeps later edits to the caller's list out of the adapter until setContacts is
        // called again.
        this.contacts = ArrayList(contacts)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(contacts[position])
    }

    override fun getItemCount(): Int = contacts.size

    /**
     * Ids equal the row position, so a contact's id changes when rows shift.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Because this is lateinit, a tap before setOnItemSelectedListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mListener: OnItemSelectedListener

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        this.mListener = listener
    }

    interface OnItemSelectedListener {
        fun onItemSelected(selectedCount: Int)
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.contact_username)
        private val subtitleView: TextView = itemView.findViewById(R.id.item_subtitle)
        private val avatarView: CircleImageView = itemView.findViewById(R.id.contactAvatarView)
        private val frameLayout: LinearLayout = itemView.findViewById(R.id.frameLayoutContact)

        fun bind(item: ContactSelection) {
            nameView.text = item.contact.displayName
            subtitleView?.makeGone()

            updateBackground(item)
            // The tag records which contact this recycled row shows now, and the avatar callback
            // checks it before drawing.
            avatarView.tag = item
            // Avatar loading
            when {
                item.contact.isNicknameEnabled -> {
                    avatarView.setImageResource(R.drawable.no_picture)
                }
                item.contact.avatar != null -> {
                    item.contact.avatar?.let { avatarBytes ->
                        GlobalScope.launch {
                            val bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size)
                            ChatUtils.helpers.postDelayedOnMainThread({
                                // This is an identity check: if the row was rebound to another
                                // contact while decoding ran, the older bitmap is dropped.
                                if (avatarView.tag === item) avatarView.setImageBitmap(bitmap)
                            })
                        }
                    }
                }
                else -> avatarView.setImageResource(R.drawable.no_picture)
            }

            // For example, tapping A, then B, then A again reports counts of 1, 2 and then 1.
            frameLayout.setOnClickListener {
                item.selected = !item.selected
                updateBackground(item)
                toggleSelection(item)
                mListener.onItemSelected(selectedContacts.size)
            }


        }
        // Change background color based on selection
        private fun updateBackground(item: ContactSelection) {
            if (item.selected) {
                frameLayout.setBackgroundColor(Color.rgb(47, 102, 144))
            } else {
                frameLayout.setBackgroundColor(Color.TRANSPARENT) // Restore transparent background
            }
        }

        private fun toggleSelection(item: ContactSelection) {
            // This follows item.selected, dropping any entry with the same jid first. For
            // example, tapping the same contact twice adds it, then removes it.
            val index = selectedContacts.indexOfFirst { it.contact.jid == item.contact.jid }
            if (index != -1) {
                selectedContacts.removeAt(index)
            }
            if (item.selected) {
                selectedContacts.add(item)
            }
        }
    }
}
