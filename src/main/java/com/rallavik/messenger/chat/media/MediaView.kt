/*
 * Declares the shared-media grid view: it takes its presenter, opens one item full screen, and
 * shows messages or a placeholder.
 */
package com.rallavik.messenger.chat.media

import com.rallavik.messenger.chat.model.ChatMessage

/**
 * The shared-media grid as MediaListPresenter drives it.
 */
interface MediaView {
    fun setPresenter(presenter: MediaPresenter)

    fun openFullScreenView(dialogId: String, jid: String, id: String)

    fun updateMessages(messages: ArrayList<ChatMessage>, forceRefresh: Boolean)

    fun showPlaceholder()
}
