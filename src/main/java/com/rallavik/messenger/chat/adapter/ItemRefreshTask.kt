/*
 * Runnable that, when run, tells the adapter the row at the given position changed, passing 3 as
 * the payload.
 */
package com.rallavik.messenger.chat.adapter

import com.rallavik.messenger.chat.model.ChatMessage

class ItemRefreshTask(private val position: Int, val adapter: MessageListAdapter, message: ChatMessage) : Runnable {
   override fun run() {
      adapter.notifyItemChanged(position, 3)
   }
}
