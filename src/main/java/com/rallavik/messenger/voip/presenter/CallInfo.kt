/*
 * Holds one call history record that ActiveCallPresenter builds and the list and detail presenters
 * read. status and timeCall stay mutable so a stored record can be relabelled, and create passes
 * its arguments through in the same order.
 */
package com.rallavik.messenger.voip.presenter

import com.rallavik.messenger.xmpp.JidRallavik

class CallInfo(
    val dialogId: String,
    val jid: JidRallavik,
    var status: Int,
    val typeCall: String,
    val dateCall: String,
    var timeCall: String,
    val callId: String
) {
    companion object {
        fun create(
            id: String,
            jid: JidRallavik,
            status: Int,
            typeCall: String,
            dateCall: String,
            timeCall: String,
            callId: String
        ): CallInfo {
            return CallInfo(id, jid, status, typeCall, dateCall, timeCall, callId)
        }
    }
}
