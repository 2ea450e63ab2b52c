/*
 * Shows a list of call-log entries, each row with a date, the contact's name and avatar, a
 * call-type icon and a direction arrow. setCalls swaps in the list and redraws everything.
 * onBindViewHolder hands each entry to CallViewHolder.bind, which fills the row and wires its
 * clicks. Clicks read the entry at the row's current position and pass it to the
 * CallActionListener given to the constructor, so that listener owns the selection state that
 * drives the highlight.
 */
package com.rallavik.messenger.voip

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.voip.view.CallView.ViewModel as CallItemModel
import com.rallavik.messenger.xmpp.JidRallavik
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallHistoryAdapter( private var itemClickListener: CallActionListener): RecyclerView.Adapter<CallHistoryAdapter.CallViewHolder>(){
    /**
     * Starts empty, so getItemCount returns 0 until setCalls supplies entries.
     */
    private var calls : ArrayList<CallItemModel> = ArrayList()

    override fun getItemCount(): Int = calls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.item_call, parent, false)
        return CallViewHolder(v)
    }

    override fun onBindViewHolder(holder: CallViewHolder, position: Int) {
        holder.bind(calls[position])
    }

    fun getItemClickListener() : CallActionListener{
        return itemClickListener
    }

    /**
     * Keeps the caller's list reference itself, and notifyDataSetChanged rebinds every visible row
     * rather than animating single changes.
     */
    fun setCalls(call: ArrayList<CallItemModel>){
        calls = call
        notifyDataSetChanged()
    }

    // Holds the views for adding it to image and text
    inner class CallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ImageView = itemView.findViewById(R.id.contactAvatarView)
        private val usernameView: TextView = itemView.findViewById(R.id.contact_username)
        private val callDirectionView: ImageView = itemView.findViewById(R.id.img_call_made)
        private val dateView: TextView = itemView.findViewById(R.id.item_date)
        private val callIconView: ImageView = itemView.findViewById(R.id.icon_call)
        private val rowLayout: ConstraintLayout = itemView.findViewById(R.id.frameLayoutCall)
        private fun setHighlighted(highlight: Boolean){
            if(highlight){
                rowLayout.setBackgroundResource(R.color.PrimaryLight)
            }else{
                rowLayout.setBackground(null)
            }

        }

        fun bind(viewModel: CallItemModel) {
            // dateCall is read as epoch milliseconds and printed in the device's default time zone
            // as day/month/year, then hours and minutes in 24-hour form, with a fixed US locale so
            // the digits do not vary.
            val format1 = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            val dt1 = Date()

            dt1.time = viewModel.call.dateCall.toLong()
            dateView.text = format1.format(dt1).toString()
            // Recycled rows may still carry a previous highlight, so the background is set from
            // the model's selection on every bind.
            setHighlighted(viewModel.isSelected)
            //Get Contact Available
            val contactDao = ContactCacheImpl.getInstance()
            // The cache is keyed by bare JID. On a miss the row falls back to the JID's localpart,
            // the part before the @, and shows the default picture.
            val contact = contactDao.getContact(viewModel.call.jid.getBareJidString())

            if(contact != null) {
                usernameView.text = contact.displayName
                // Glide shows no_picture while loading and when the avatar fails to load. The
                // image is cached on disk but skips the memory cache.
                Glide.with(ApplicationSingleton.getContext()!!)
                    .load(contact.avatar)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.no_picture)
                        .error(R.drawable.no_picture)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                    )
                    .into(avatarView)
            }else{
                val jidRallavik = JidRallavik(viewModel.call.jid.getBareJidString())
                usernameView.text = jidRallavik.entityBareJid.localpart.toString()
                avatarView.setImageResource(R.drawable.no_picture)
            }

            if( viewModel.call.typeCall == "voice"){
                callIconView.setImageResource(R.drawable.call_log_voice)
            }else if( viewModel.call.typeCall == "video"){
                callIconView.setImageResource(R.drawable.call_log_video)
            }

            // The listener looks up calls[adapterPosition] at click time instead of capturing
            // viewModel, so it acts on whatever entry the row holds when tapped. video is true
            // only for the type "video".
            callIconView.setOnClickListener {
                val call = calls[adapterPosition]
                val video = call.call.typeCall == "video"
                getItemClickListener().onCallClicked(call, video)
            }

            // call directions; a reused row drops the green of an answered call it showed before
            callDirectionView.clearColorFilter()
            // Status 4 and 5 show the outgoing arrow, 6 and 7 the incoming one, and only 7 is
            // tinted green.
            if(viewModel.call.status == 5 ){
                callDirectionView.setImageResource(R.drawable.ic_call_made)
            }else if( viewModel.call.status == 4){

                callDirectionView.setImageResource(R.drawable.ic_call_made)
            }else if( viewModel.call.status == 7 ){
                callDirectionView.setImageResource(R.drawable.ic_call_received)
                callDirectionView.setColorFilter(Color.rgb(9,210, 96))
            }else if( viewModel.call.status == 6 ){
                callDirectionView.setImageResource(R.drawable.ic_call_received)
            }

            // The highlight flips at once from the isSelected value seen at bind time, before the
            // listener updates any selection state.
            rowLayout.setOnClickListener{
                setHighlighted(!viewModel.isSelected)
                val call = calls[adapterPosition]
                getItemClickListener().toggleCallSelection(call, true) //Single click always true
            }

            // Returning true consumes the long press, so the click listener above does not also
            // fire for it.
            rowLayout.setOnLongClickListener {
                setHighlighted(!viewModel.isSelected)
                val call = calls[adapterPosition]
                getItemClickListener().toggleCallSelection(call, false) //Long click always false
                true
            }
        }
    }

}
