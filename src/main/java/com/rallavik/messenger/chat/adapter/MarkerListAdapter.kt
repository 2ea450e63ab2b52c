/*
 * RecyclerView adapter that lists message markers, each row showing a nick, the contact's avatar
 * and a time label. onCreateViewHolder inflates the row layout and registers the adapter as its
 * click listener, and onBindViewHolder hands each marker and the display mode to the holder. The
 * holder looks the contact up by the marker's jid, shows a placeholder, and then posts the decoded
 * avatar to the view. A tag on the avatar view lets a late result for a row that has since been
 * rebound be dropped.
 */
package com.rallavik.messenger.chat.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.MessageMarker
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.database.ChatDatabase
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MarkerListAdapter(private val markers: ArrayList<MessageMarker>,
                        private val displayMode: Int) : RecyclerView.Adapter<MarkerListAdapter.MarkerViewHolder>(), View.OnClickListener {

    private var listener: OnItemClickListener? = null

    class MarkerViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val avatarView: CircleImageView
        private val nickView: TextView
        private val timeView: TextView

        init {
            nickView = v.findViewById(R.id.contact_username)
            timeView = v.findViewById(R.id.item_subtitle)
            avatarView = v.findViewById(R.id.contact_avatar)
        }

        fun bind(marker: MessageMarker, displayMode: Int) {
            nickView.text = marker.nick
            val contact = ChatDatabase.getContactStore().getContact(marker.jid)
            // Tagging the avatar with this marker lets the posted callbacks check by identity that
            // the view still shows this marker before setting the bitmap.
            avatarView.tag = marker
            if (contact != null) {
                // The placeholder goes in first so a recycled view never keeps the previous row's
                // avatar while decoding runs or when the contact has no avatar.
                avatarView.setImageResource((R.drawable.no_picture))
                // With nicknames off, decoding runs in a coroutine on the default dispatcher;
                // otherwise it runs inline during bind. Both paths post the result back to the
                // view.
                if (!contact.isNicknameEnabled) {
                    // decode the avatar in a coroutine and post the result to the view
                    GlobalScope.launch {
                        val array = contact.avatar
                        if (array != null) {
                            val bmp = BitmapFactory.decodeByteArray(array, 0, array.size)
                            avatarView.post {
                                if (avatarView.tag === marker) avatarView.setImageBitmap(bmp)
                            }
                        }
                    }
                } else {
                    val array = contact.avatar
                    if (array != null) {
                        val bmp = BitmapFactory.decodeByteArray(array, 0, array.size)
                        avatarView.post { if (avatarView.tag === marker) avatarView.setImageBitmap(bmp) }
                    }
                }
            } else {
                avatarView.setImageResource((R.drawable.no_picture))
            }
            // Mode 1 shows the received time and mode 2 the displayed time. Any other value leaves
            // the time text as the recycled view had it.
            if(displayMode == 1) {
                timeView.text = marker.getTimeReceivedLabel()
            } else if(displayMode == 2) {
                timeView.text = marker.getTimeDisplayedLabel()
            }

        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, participant: Participant)
    }

    override fun onBindViewHolder(holder: MarkerViewHolder, position: Int) {
        val marker = markers[position]
        holder.bind(marker, displayMode)
    }

    override fun getItemCount(): Int {
        return markers.size
    }

    /**
     * With no listener registered, clicks are ignored. Otherwise the clicked view's tag must be a
     * Participant, or the cast throws.
     */
    override fun onClick(v: View) {
        if(listener != null) {
            val contact = v.tag as Participant
            listener!!.onItemClick(v,contact)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarkerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_marker_list, parent, false)
        view.setOnClickListener(this)
        return MarkerViewHolder(view)
    }

}
