/*
 * Keeps the notification mode this user shares with one contact, whose JID is fixed at
 * construction. saveNotificationMode sends the mode over XMPP and then stores it locally.
 * refreshState reads the stored value back, splits it into two flags and hands them to the
 * attached view.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.contacts.selection.SelectionView
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.MessageSender

class ContactPresenter(private val jid: String) : BasePresenter<SelectionView>() {

    fun saveNotificationMode(notificationMode: Int) {
        // The message is sent before the database write. If sending throws, the local value stays
        // unchanged.
        MessageSender.getInstance().sendNotificationMode(JidRallavik(jid), notificationMode)
        ChatDatabase.jidInfo().setInfoIShare(jid, notificationMode)
    }

    fun refreshState() {
        val notificationMode = ChatDatabase.jidInfo().getInfoIShare(jid)
        // Each flag is masked first. Mode 0x18 sets both states, 0x10 only the regular one.
        val regularNotificationState = (notificationMode and 0x10) == 0x10
        val alwaysNotificationState = (notificationMode and 0x8) == 0x8
        // With no view attached, the flags are computed and dropped.
        view?.setSelectionState(regularNotificationState, alwaysNotificationState)
    }
}
