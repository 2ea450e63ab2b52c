/*
 * Shows each chat message as a thumbnail cell in a RecyclerView, sizing cells from the parent's
 * width and reporting taps to an optional GridItemListener. updateMessages swaps the backing list
 * and the selection flag together and rebinds every cell, and the flag is handed to the image
 * loader on each bind.
 */
package com.rallavik.messenger.chat.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.media.ImageLoader

class MediaGridAdapter(val listener: GridItemListener?, private var messages: ArrayList<ChatMessage>) : RecyclerView.Adapter<MediaGridAdapter.GridViewHolder>() {
    private var selectionMode: Boolean = false

    init {
        // result is not used
        Math.ceil(Math.sqrt((THUMBNAIL_WIDTH * THUMBNAIL_HEIGHT).toDouble()))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaGridAdapter.GridViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_multimedia_grid, parent, false)
        // Cell height is a third of the parent's measured width, so a 1080 px wide parent gives
        // 360 px tall cells; a parent not yet measured yields 0.
        val height = parent.measuredWidth / 3
        val layoutParams = view.layoutParams
        layoutParams.height = height
        view.layoutParams = layoutParams
        return GridViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaGridAdapter.GridViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    fun updateMessages(messages: ArrayList<ChatMessage>, selectionMode: Boolean) {
        this.messages = messages
        this.selectionMode = selectionMode
        notifyDataSetChanged()
    }

    interface GridItemListener {
        fun onItemClick(dialogId: String, messageId: String)
    }

    inner class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.grid_image)
        /**
         * Set on every bind, so a recycled holder's click reports the message it currently shows,
         * not the one it was first created for.
         */
        lateinit var chatMessage: ChatMessage

        init {
            imageView.setOnClickListener {
                if (listener != null) {
                    listener.onItemClick(chatMessage.dialogId, chatMessage.id)
                }
            }
        }

        fun bind(chatMessage: ChatMessage) {
            this.chatMessage = chatMessage
            ImageLoader.instance.showThumbnail(imageView, chatMessage, selectionMode)
        }
    }

    companion object {
        private var THUMBNAIL_WIDTH = 180
        private var THUMBNAIL_HEIGHT = 180
    }
}
