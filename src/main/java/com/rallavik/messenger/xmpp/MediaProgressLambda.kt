/*
 * Callback built with a progress value and a message id. For a non-null message, it sets the
 * message's state to 1 and posts an OnMediaProgress event on the default EventBus.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.events.UpdateTransferEvent
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.eventbus.OnMediaProgress
import org.greenrobot.eventbus.EventBus

class MediaProgressLambda(
    private val progress: Int,
    private val msgId: String
) : Function1<ChatMessage?, Unit> {

    override operator fun invoke(chatMessage: ChatMessage?) {
        chatMessage?.let {
            it.state = 1

            // At progress 0, the stored message with msgId is removed and an UpdateTransferEvent
            // is posted. Both happen before the progress event below.
            if (progress == 0) {
                ChatRepository.getInstance().removeById(msgId)
                EventBus.getDefault().post(UpdateTransferEvent(chatMessage))
            }

            EventBus.getDefault().post(OnMediaProgress(progress, it.dialogId, it.id))
        }
    }
}
