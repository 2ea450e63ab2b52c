package com.rallavik.messenger.voip.view

import com.rallavik.messenger.chat.model.RallavikChat

/** The call detail screen as CallPresenter drives it. */
interface CallDetailView {
    fun showCallDetails(avatar: ByteArray?, name: String, date: String, time: String, label: String, duration: String)
    fun openOutgoingCall(qbitChat: RallavikChat, isVideo: Boolean)

    /** Call the contact back from the detail screen. */
    fun openChatScreen(chat: RallavikChat, video: Boolean) = openOutgoingCall(chat, video)
}
