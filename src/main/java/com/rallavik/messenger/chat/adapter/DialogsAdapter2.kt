/*
 * Binds a list of chats to chat_item_dialog rows in a RecyclerView. setItems replaces the whole
 * list, while setBusy and updateTyping find one chat by id and rebind only its row through
 * notifyItemChanged. Busy ids are kept in a set apart from the items, so a chat stays busy across
 * setItems as long as its id is unchanged. Click listeners are attached once per holder and read
 * the current adapter position when tapped.
 */
package com.rallavik.messenger.chat.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.RallavikChat
import java.text.DateFormat
import java.util.Date

/**
 * Rows of chats (name, last message or typing text, time, unread count). Both callbacks receive
 * the adapter position; callers resolve it with getItem. With showPreview false only the names
 * are shown.
 */
class DialogsAdapter2(val itemClick: (Int) -> Unit,
                      val itemLongClick: (Int) -> Unit,
                      private val showPreview: Boolean) : RecyclerView.Adapter<DialogsAdapter2.DialogViewHolder>() {
    /**
     * Replaced by setItems, never shared: the caller's list is copied, so later changes to it do
     * not reach the adapter.
     */
    private var items = ArrayList<RallavikChat>()
    // Chats waiting for a room join show a progress bar instead of their time.
    private val busy = HashSet<String>()

    fun getItem(position: Int): RallavikChat? = items.getOrNull(position)

    override fun getItemCount() = items.size

    fun setItems(chats: List<RallavikChat>) {
        items = ArrayList(chats)
        // The new list is not diffed against the old one, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun setBusy(chat: RallavikChat, isBusy: Boolean) {
        // The id is recorded even when the chat is not in items; refresh then finds index -1 and
        // rebinds nothing.
        if (isBusy) busy.add(chat.id) else busy.remove(chat.id)
        refresh(chat)
    }

    /** Typing text of a chat from a TypingEvent; rebinds its row. */
    fun updateTyping(chat: RallavikChat) {
        val index = items.indexOfFirst { it.id == chat.id }
        if (index >= 0) {
            // Only the typing text is copied into the held item; other fields of the passed chat
            // are ignored, and an unknown chat (index -1) is skipped.
            items[index].typingMessageText = chat.typingMessageText
            notifyItemChanged(index)
        }
    }

    private fun refresh(chat: RallavikChat) {
        val index = items.indexOfFirst { it.id == chat.id }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_item_dialog, parent, false)
        val holder = DialogViewHolder(view)
        view.setOnClickListener {
            // The position is read at click time because a recycled holder shows different items;
            // NO_POSITION, seen while a change is pending, is ignored.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) itemClick(position)
        }
        view.setOnLongClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) itemLongClick(position)
            // Returning true consumes the long press, so a plain click does not fire as well.
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class DialogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name = view.findViewById<TextView>(R.id.contact_username)
        private val subtitle = view.findViewById<TextView>(R.id.item_subtitle)
        private val time = view.findViewById<TextView>(R.id.chat_message_time)
        private val badge = view.findViewById<TextView>(R.id.badge_textview)
        private val avatar = view.findViewById<ImageView>(R.id.dialogAvatarView)
        private val progress = view.findViewById<ProgressBar>(R.id.progressBar)

        fun bind(chat: RallavikChat) {
            name.text = chat.name
            val photo = chat.photo
            if (photo != null && photo.isNotEmpty()) {
                avatar.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.size))
            } else {
                // Without a photo, chatType 1 gets no_picture and every other value gets
                // group_default_icon.
                avatar.setImageResource(if (chat.chatType == 1) R.drawable.no_picture else R.drawable.group_default_icon)
            }
            // Holders are recycled, so each bind sets the visibility of all four secondary views
            // explicitly, never relying on the previous state.
            if (!showPreview) {
                subtitle.visibility = View.GONE
                time.visibility = View.GONE
                badge.visibility = View.GONE
                progress.visibility = View.GONE
                return
            }
            subtitle.visibility = View.VISIBLE
            // Non-empty typing text takes precedence over the last message text.
            subtitle.text = if (chat.typingMessageText.isNotEmpty()) chat.typingMessageText else chat.lastMessageText
            val millis = chat.lastMessageDate.toLongOrNull()
            // lastMessageDate is parsed as epoch milliseconds; text that is not a number, or "0",
            // gives an empty time label.
            time.text = if (millis != null && millis > 0) DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis)) else ""
            badge.text = chat.unreadCount.toString()
            badge.visibility = if (chat.unreadCount > 0) View.VISIBLE else View.GONE
            val isBusy = busy.contains(chat.id)
            // A busy chat swaps its time label for the progress bar.
            progress.visibility = if (isBusy) View.VISIBLE else View.GONE
            time.visibility = if (isBusy) View.GONE else View.VISIBLE
        }
    }
}
