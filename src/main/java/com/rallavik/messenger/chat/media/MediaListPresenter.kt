/*
 * Builds the media lists for one dialog and tells a MediaView which to show. loadMedia reads the
 * dialog's image and video messages from ChatRepository, splits the loaded ones into ordinary and
 * self-destructing lists, and, when a selected message id was given, picks the list that message
 * belongs to once its attachment is known; otherwise the ordinary list is shown at once.
 */
package com.rallavik.messenger.chat.media

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.chat.model.ChatMessage

class MediaListPresenter(private val mView: MediaView,
                         private val dialogId: String,
                         private val jid: String,
                         private val selectedMedia: String) : MediaPresenter {

    private var mediaList: ArrayList<ChatMessage> = ArrayList()
    private var selfDestructMedia: ArrayList<ChatMessage> = ArrayList()
    private var allMessages: ArrayList<ChatMessage> = ArrayList()

    init {
        this.mView.setPresenter(this)
    }

    override fun openMedia(id: String) {
        mView.openFullScreenView(dialogId, jid, id)
    }

    override fun loadMedia() {
        // load all media from message list, add to arrays
        allMessages = ArrayList(ChatRepository.getInstance().getImageAndVideoMessages(dialogId))
        mediaList = collectMedia(allMessages)
        selfDestructMedia = collectSelfDestructMedia(allMessages)
        // find selected message
        if (selectedMedia.isNotEmpty()) {
            ChatRepository.getInstance().subscribeToMessage(selectedMedia) { it ->
                if (it != null) {
                    it.getAttachment { attachment ->
                        when {
                            attachment != null -> {
                                when {
                                    // Example: a selected message with selfDestruction 0 while
                                    // mediaList is empty and selfDestructMedia holds two items
                                    // falls through to the self-destruct list with true; one with
                                    // selfDestruction 5 and an empty selfDestructMedia gets the
                                    // placeholder even if mediaList has items.
                                    it.selfDestruction <= 0 && mediaList.size > 0 -> mView.updateMessages(mediaList, false)
                                    selfDestructMedia.size > 0 -> mView.updateMessages(selfDestructMedia, true)
                                    else -> mView.showPlaceholder()
                                }
                            }
                            // The threshold here is > 0, matching the collectors, so any
                            // self-destructing message without an attachment shows the self-destruct list.
                            it.selfDestruction > 0 -> mView.updateMessages(selfDestructMedia, true)
                            else -> mView.updateMessages(mediaList, false)
                        }
                    }
                }
            }
        } else {
            mView.updateMessages(mediaList, false)
        }
    }


    private fun collectMedia(messages: ArrayList<ChatMessage>): ArrayList<ChatMessage> {
        // Clears and refills the field and returns that same instance, so the assignment in
        // loadMedia keeps one list object, the same one any earlier updateMessages call received.
        if (mediaList.size > 0) {
            mediaList.clear()
        }
        for (message in messages) {
            // A message counts only when its status has the 0x20 bit set, which the code names
            // isLoaded; selfDestruction 0 or below puts it here, above 0 in the self-destruct
            // list.
            val isLoaded = message.status and 0x20 == 0x20
            if(message.isMultimediaMessage() && message.selfDestruction <= 0 && isLoaded) {
                mediaList.add(message)
            }
        }
        return mediaList
    }

    private fun collectSelfDestructMedia(messages: ArrayList<ChatMessage>): ArrayList<ChatMessage> {
        if (selfDestructMedia.size > 0) {
            selfDestructMedia.clear()
        }
        for (message in messages) {
            val isLoaded = message.status and 0x20 == 0x20
            if(message.isMultimediaMessage() && message.selfDestruction > 0 && isLoaded) {
                selfDestructMedia.add(message)
            }
        }
        return selfDestructMedia
    }

}
