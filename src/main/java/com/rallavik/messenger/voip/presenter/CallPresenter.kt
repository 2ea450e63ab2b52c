/*
 * Shows the details of one stored call, looked up by callId. loadCallInfo asks CallCache for the
 * record and fills the view from the callback, using the cached contact when there is one and the
 * jid's localpart otherwise. The record found is kept for openChat.
 */
package com.rallavik.messenger.voip.presenter

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ContactCacheImpl
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.voip.view.CallDetailView
import com.rallavik.messenger.xmpp.JidRallavik

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallPresenter(
    private val callId: String
) : BasePresenter<CallDetailView>() {
    /**
     * Set by the lookup callback, even to null; openChat does nothing while it is null.
     */
    private var currentCall: CallInfo? = null

    fun loadCallInfo() {
        val dateFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        // Locale.US fixes English AM/PM markers; for example, 14:05 formats as 02:05 PM with hh:mm
        // a.
        val timeFormat: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US)
        val date = Date()
        CallCache.instance.lookup(
            callId,
            { call ->
                currentCall = call
                if (call != null) {
                    val contact = ContactCacheImpl.getInstance().getContact(call.jid.getBareJidString())

                    // dateCall must hold a decimal millisecond count; toLong throws
                    // NumberFormatException for anything else.
                    date.time = call.dateCall.toLong()
                    // Status 4 and 5 share the outgoing label, 6 is missed, 7 is incoming, and any
                    // other status gets an empty label.
                    val callType = when (call.status) {
                        4, 5 -> {
                            ApplicationSingleton.instance.getString(R.string.call_status_outgoing)
                        }
                        6 -> {
                            ApplicationSingleton.instance.getString(R.string.call_status_missed)
                        }
                        7 -> {
                            ApplicationSingleton.instance.getString(R.string.call_status_incoming)
                        }
                        else -> {
                            ""
                        }
                    }
                    if (contact != null) {
                        view?.showCallDetails(
                            contact.avatar,
                            contact.displayName,
                            dateFormat.format(date).toString(),
                            timeFormat.format(date).toString(),
                            callType,
                            call.timeCall
                        )
                    } else {
                        val jid = JidRallavik(call.jid.entityBareJid)

                        view?.showCallDetails(
                            null,
                            jid.entityBareJid.localpart.toString(),
                            dateFormat.format(date).toString(),
                            timeFormat.format(date).toString(),
                            callType,
                            call.timeCall
                        )
                    }
                }
            }
        )
    }

    /**
     * The flag goes through unchanged as openChatScreen's second argument; nothing opens when no
     * chat exists for the jid.
     */
    fun openChat(id: Boolean) {
        currentCall?.let {
            ChatManager2.getInstance().getChat(it.jid).run {
                if (this != null) {
                    view?.openChatScreen(this, id)
                }
            }
        }
    }
}
