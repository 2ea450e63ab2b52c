/*
 * Adds one message to the activity's chat adapter and, if scrollToBottom is set, scrolls the
 * message list to its last item shortly afterwards on the main thread.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chatview.MessageViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddMessageRunnable(private val activity: ChatActivity, private val message: MessageViewModel, private val scrollToBottom: Boolean) : Runnable {
    override fun run() {
        activity.adapter.addMessage(message)
        if (scrollToBottom) {
            GlobalScope.launch {
                // Waits 100 ms in a coroutine, then posts the scroll to the main looper because
                // views must be touched there.
                delay(100L)
                Handler(Looper.getMainLooper()).post {
                    val recyclerView: RecyclerView = activity.findViewById(ViewIds.recyclerChatMessages)
                    // The last position is itemCount minus one, so with 5 messages the list
                    // scrolls to position 4.
                    recyclerView.layoutManager?.scrollToPosition(activity.adapter.itemCount - 1)
                }
            }
        }
    }
}
