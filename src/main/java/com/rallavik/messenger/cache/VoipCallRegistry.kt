/*
 * Declares call-history storage of CallInfo records; lookup by id reports through a callback that
 * may receive null.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.voip.presenter.CallInfo

/** The call history. */
interface VoipCallRegistry {
    fun markDeleted(calls: ArrayList<CallInfo>)
    fun getCalls(): ArrayList<CallInfo>
    fun update(call: CallInfo)
    fun store(call: CallInfo)
    fun lookup(id: String, function: (CallInfo?) -> Unit)
    fun clear()
}
