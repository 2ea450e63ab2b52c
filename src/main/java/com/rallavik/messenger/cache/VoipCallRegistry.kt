package com.rallavik.messenger.cache

import com.rallavik.messenger.voip.presenter.CallInfo

/** The call history. */
interface VoipCallRegistry {
    fun addAll(calls: ArrayList<CallInfo>)
    fun getCalls(): ArrayList<CallInfo>
    fun add(call: CallInfo)
    fun remove(call: CallInfo)
    fun lookup(id: String, function: (CallInfo?) -> Unit)
    fun clear()
}
