/*
 * Feeds contact rows into a RecyclerView from a private list of Contact2 that setContacts or
 * setFilteredContacts replaces as a whole, each followed by a full refresh. Clicks and long clicks
 * pass the row's current position to the two constructor callbacks, and getItem turns that
 * position back into a contact. updateContact sends only the rating as a ContactPayload, so the
 * payload bind path recolors the status circle without rebinding the rest. The showOnline flag
 * decides whether that circle is drawn at all.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.contacts.model.Contact2
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import de.hdodenhof.circleimageview.CircleImageView

class ContactsAdapter2(val itemClick: (Int) -> Unit,
                       val itemLongClick: (Int) -> Unit) : RecyclerView.Adapter<ContactsAdapter2.ContactViewHolder>() {
    private var showOnline = true
    private var items = ArrayList<Contact2>()

    fun getItem(position: Int) = items[position]

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
        val holder = ContactViewHolder(view)
        // The position is read at click time because a holder is created once and reused for many
        // rows; NO_POSITION, for a row being removed or not yet laid out, is ignored.
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                itemClick(position)
            }
        }
        view.setOnLongClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                itemLongClick(position)
            }

            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            true
        }

        return holder
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind. Otherwise only ContactPayload entries are
        // applied, in order, so with two queued ratings the last one sets the circle, while name,
        // status and avatar keep their current values.
        if (payloads.isEmpty()) {
            holder.bind(items[position])
        } else {
            for (payload in payloads) {
                if (payload is ContactPayload) {
                    holder.updateOnlineStatus(payload.value)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun setContacts(contacts : List<Contact2>) {
        // Copies the list, so later changes to the caller's list do not reach the adapter;
        // setFilteredContacts instead refills the existing list in place.
        items = ArrayList<Contact2>(contacts)
        this.notifyDataSetChanged()
    }

    fun setFilteredContacts(filteredContacts: ArrayList<Contact2>) {
        items.clear()
        items.addAll(filteredContacts)
        this.notifyDataSetChanged()
    }

    inner class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(contact : Contact2) {
            itemView.findViewById<TextView>(ViewIds.contact_username).text = contact.displayName
            itemView.findViewById<TextView>(ViewIds.item_subtitle).text = contact.status
            // Shown first; updateOnlineStatus hides it again when showOnline is false.
            itemView.findViewById<TextView>(ViewIds.circle_online).makeVisible()
            // A null avatar falls back to no_picture, so a reused holder never keeps the previous
            // contact's picture.
            contact.avatar?.let {
                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                itemView.findViewById<CircleImageView>(ViewIds.contactAvatarView).setImageBitmap(bitmap)
            } ?: run {
                itemView.findViewById<CircleImageView>(ViewIds.contactAvatarView).setImageResource(R.drawable.no_picture)
            }
            updateOnlineStatus(contact.rating)
        }

        fun updateOnlineStatus(state: Int) {
            if (showOnline) {
                itemView.findViewById<TextView>(ViewIds.circle_online).makeVisible()
                // Rating low picks circle_online, high picks circle_away, and any other value
                // picks circle_offline.
                if (state == Contact2.Priority.low) {
                    itemView.findViewById<TextView>(ViewIds.circle_online).setBackground(itemView.findViewById<TextView>(ViewIds.circle_online).context.getDrawable(R.drawable.circle_online))
                } else if (state == Contact2.Priority.high){
                    itemView.findViewById<TextView>(ViewIds.circle_online).setBackground(itemView.findViewById<TextView>(ViewIds.circle_online).context.getDrawable(R.drawable.circle_away))
                } else {
                    itemView.findViewById<TextView>(ViewIds.circle_online).setBackground(itemView.findViewById<TextView>(ViewIds.circle_online).context.getDrawable(R.drawable.circle_offline))
                }
            } else {
                itemView.findViewById<TextView>(ViewIds.circle_online).makeGone()
            }
        }
    }

    fun updateContact(contacts: Contact2) {
        // Rows are matched by bare JID string. When no row matches, the index is -1 and nothing is
        // redrawn.
        val item = items.indexOfFirst { it.jid.getBareJidString() == contacts.jid.getBareJidString() }
        if (item >= 0) {
            notifyItemChanged(item, ContactPayload(contacts.rating))
        }
    }

    fun setShowOnline(value: Boolean) {
        // The flag affects every row, so all rows are rebound to apply it.
        showOnline = value
        this.notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ContactPayload(val value: Int)
}
