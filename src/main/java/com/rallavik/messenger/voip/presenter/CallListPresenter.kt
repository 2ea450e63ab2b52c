/*
 * Keeps the call history list and its multi-selection for a CallView. loadCalls rebuilds the rows
 * from CallCache with nothing selected, toggleCallSelection flips rows and keeps selectedCalls in
 * step, and the delete methods change the cache and then reload. Any reload therefore clears the
 * selection.
 */
package com.rallavik.messenger.voip.presenter

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.CallCache
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.presentation.presenters.BasePresenter
import com.rallavik.messenger.voip.view.CallView
import com.rallavik.messenger.voip.view.CallView.ViewModel

class CallListPresenter : BasePresenter<CallView>() {
    /**
     * Rows shown in the view; a row's isSelected flag is flipped in place.
     */
    private val calls = ArrayList<ViewModel>()
    /**
     * CallInfo of every selected row, kept in step with the flags in calls.
     */
    private val selectedCalls = ArrayList<CallInfo>()
    /**
     * Set when a tap opened call details with nothing selected; while it is true the next tap
     * toggles a row.
     */
    private var isEnding = false

    fun loadCalls() {
        calls.clear()
        selectedCalls.clear()
        val callList = CallCache.instance.getCalls()
        if (callList.size > 0) {
            callList.forEach {
                calls.add(ViewModel(it, false))
            }
        }
        updateSelectionState()
        view?.showCalls(calls)
    }

    fun toggleCallSelection(call: ViewModel, hasSelection: Boolean) {
        // With nothing selected, isEnding false and hasSelection true, the tap shows details
        // instead of selecting; otherwise the first row with the same callId is toggled.
        if (isEnding || selectedCalls.size > 0 || !hasSelection) {
            for (cm in calls) {
                if (cm.call.callId == call.call.callId) {
                    cm.isSelected = !cm.isSelected
                    if (cm.isSelected) {
                        selectedCalls.add(cm.call)
                    } else {
                        // CallInfo is not a data class, so remove matches the same instance that
                        // was added above.
                        selectedCalls.remove(cm.call)
                    }
                    break
                }
            }
            if (selectedCalls.size > 0) {
                updateSelectionState()
            } else {
                updateSelectionState()
                // isEnding goes back to false once the last selection is removed.
                isEnding = false
            }
        } else {
            isEnding = true
            view?.showCallInfo(call.call)
        }
    }

    fun onCallClicked(call: ViewModel, hasSelection: Boolean) {
        val currentChat = ChatManager2.getInstance().findChat(ApplicationSingleton.getCurrentKey())
        val chat = ChatManager2.getInstance().getChat(call.call.jid)
        if (chat != null) {
            // The chat opens when no chat is current or the current chat is this call's dialog;
            // otherwise the view shows no calls. Nothing happens if no chat exists for the jid.
            if (currentChat == null || currentChat.id == call.call.dialogId) {
                view?.showChat(chat, hasSelection, true)
            } else {
                view?.showNoCalls()
            }
        }
    }

    fun hangUpSelected() {
        // The reload afterwards also empties selectedCalls.
        CallCache.instance.markDeleted(selectedCalls)
        loadCalls()
    }

    fun endAllCalls() {
        CallCache.instance.clear()
        loadCalls()
    }

    fun updateSelectionState() {
        // True when any row is selected; this local list shadows the field.
        val calls = calls.filter { it.isSelected }
        view?.setHasSelection(calls.isNotEmpty())
    }

}
