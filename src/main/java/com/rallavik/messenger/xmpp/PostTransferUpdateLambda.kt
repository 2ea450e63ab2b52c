/*
 * Applies the same status change as MarkSentLambda, clearing 0x80 and setting 0x40, to a non-null
 * message. It then posts an UpdateTransferEvent instead of saving through the repository.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.chat.events.UpdateTransferEvent
import com.rallavik.messenger.chat.model.ChatMessage
import org.greenrobot.eventbus.EventBus

object PostTransferUpdateLambda : Function1<ChatMessage?, Unit> {
    override fun invoke(chatMessage: ChatMessage?) {
        chatMessage?.let {
            it.status = it.status and 0x80.inv()
            it.status = it.status or 0x40
            EventBus.getDefault().post(UpdateTransferEvent(it))
        }
    }
}
