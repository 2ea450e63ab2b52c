/*
 * Shows a group chat's participants in a RecyclerView list, one row per Participant, and reports
 * row taps to an OccupantClickListener. The adapter holds the caller's ArrayList, and
 * replaceParticipants refills that same list before redrawing all rows. Each OccupantViewHolder
 * fills in its name, avatar and role subtitle in bind. It chooses between the signed-in account, a
 * stored contact and the participant's own nick. It also remembers which item it is bound to, so a
 * late background avatar decode cannot land on a recycled row.
 */
package com.rallavik.messenger.chat.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync

class GroupOccupantsAdapter(private val items: ArrayList<Participant>, private val onItemClickListener: OccupantClickListener) :
    RecyclerView.Adapter<GroupOccupantsAdapter.OccupantViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: OccupantViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OccupantViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_group_occupant, parent, false)
        return OccupantViewHolder(v)
    }

    /**
     * Clears and refills the list passed to the constructor instead of swapping it, so the
     * caller's ArrayList sees the new contents too. notifyDataSetChanged then rebinds every
     * visible row, since no per-item difference is computed.
     */
    fun replaceParticipants(participants: List<Participant>) {
        items.clear()
        items.addAll(participants)
        notifyDataSetChanged()
    }

    inner class OccupantViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val nameView: TextView = v.findViewById(R.id.contact_username)
        private val subtitleView: TextView = v.findViewById(R.id.item_subtitle)
        private val avatarView: CircleImageView = v.findViewById(R.id.contact_avatar)
        /**
         * Identity of the participant last passed to bind; the async avatar callback compares
         * against it to detect that the holder was rebound while decoding.
         */
        private var boundItem: Participant? = null

        fun bind(item: Participant) {
            boundItem = item
            val myself = SessionManager.getInstance().account
            // The row is the signed-in user when both bare JID strings match; with a null account
            // every row goes through the contact lookup instead.
            if (myself != null && myself.jid.getBareJidString() == item.jid.getBareJidString()) {
                nameView.text = ApplicationSingleton.getResource().getString(R.string.MultiUserChatControllerLabelYou)
                if (myself.avatar != null) {
                    val options = RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .placeholder(R.drawable.noimage)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    // Loads the own avatar as an ARGB_8888 bitmap, shows the noimage placeholder
                    // until it is ready, and requests a half-resolution thumbnail first.
                    Glide.with(avatarView.context)
                        .asBitmap()
                        .load(myself.avatar)
                        .apply(options)
                        .thumbnail(0.5f)
                        .into(avatarView)
                } else {
                    avatarView.setImageResource(R.drawable.no_picture)
                }
            } else {
                // The !! means a participant whose bare JID string is null throws here; the
                // trimmed string is the key into the contact store.
                val contact = ChatDatabase.contactStore.getContact(item.jid.getBareJidString()!!.trim())
                if (contact != null) {
                    nameView.text = contact.displayName
                    if (contact.avatar != null) {
                        contact.avatar?.let {
                            // Decodes the avatar bytes off the main thread, then posts the bitmap
                            // back to the view; the identity check drops it if this holder has
                            // since been bound to another participant.
                            item.doAsync {
                                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                                avatarView.post {
                                    if (boundItem === item) {
                                        avatarView.setImageBitmap(bitmap)
                                    }
                                }
                            }
                        }
                    } else {
                        avatarView.setImageResource(R.drawable.no_picture)
                    }
                } else {
                    // Without a stored contact, a blank nick (empty or only whitespace) falls back
                    // to the no-name string; otherwise the participant's display name is shown.
                    nameView.text = if (item.nick.isBlank()) nameView.context.resources.getString(R.string.OccupantsAdapter_no_name) else item.getDisplayName()
                    avatarView.setImageResource(R.drawable.no_picture)
                }
            }
            // Roles 1, 2 and 3 map to owner, admin and member. Any other value clears the subtitle
            // text.
            when (item.role) {
                1 -> subtitleView.setText(R.string.OccupantsSelectionLabelOwner)
                2 -> subtitleView.setText(R.string.OccupantsSelectionLabelAdmin)
                3 -> subtitleView.setText(R.string.OccupantsSelectionLabelMember)
                else -> subtitleView.text = ""
            }
            // Replaced on every bind, so a tap always reports the participant currently shown in
            // this row.
            itemView.setOnClickListener {
                onItemClickListener.onItemClick(item)
            }
        }
    }

    interface OccupantClickListener {
        fun onItemClick(participant: Participant)
    }
}
