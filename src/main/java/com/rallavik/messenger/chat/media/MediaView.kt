package com.rallavik.messenger.chat.media

import com.rallavik.messenger.chat.model.ChatMessage

/**
 * The shared-media grid as MediaListPresenter drives it (MultimediaGridActivity).
 */
interface MediaView {
    fun setPresenter(presenter: MediaPresenter)
    fun openMedia(dialogId: String, jid: String, id: String)
    fun showMedia(messages: ArrayList<ChatMessage>, forceRefresh: Boolean)
    fun showNoMedia()
}
