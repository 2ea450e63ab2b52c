/*
 * Declares what the call history screen shows; ViewModel pairs a CallInfo with a selection flag
 * that CallListPresenter flips in place.
 */
package com.rallavik.messenger.voip.view

import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.voip.presenter.CallInfo

interface CallView {
    fun setHasSelection(hasSelection: Boolean)
    fun showNoCalls()
    fun showChat(chat: RallavikChat, fromCall: Boolean, fromList: Boolean)
    fun showCalls(calls: ArrayList<ViewModel>)
    fun showCallInfo(callInfo: CallInfo)

    data class ViewModel(
        val call: CallInfo,
        var isSelected: Boolean
    )
}
