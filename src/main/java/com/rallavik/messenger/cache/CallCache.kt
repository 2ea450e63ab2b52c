/*
 * Exposes one shared VoipCallRegistry that forwards every call unchanged to the registry taken
 * from ChatDatabase.callRegistry, adding no caching or logic of its own.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.voip.presenter.CallInfo

// Singleton Class
class CallCache private constructor(private val calls: VoipCallRegistry): VoipCallRegistry {

    override fun markDeleted(calls: ArrayList<CallInfo>) {
        this.calls.markDeleted(calls)
    }

    override fun getCalls(): ArrayList<CallInfo> {
        return calls.getCalls()
    }

    override fun update(call: CallInfo) {
        this.calls.update(call)
    }

    override fun store(call: CallInfo) {
        this.calls.store(call)
    }

    override fun lookup(id: String, function: (CallInfo?) -> Unit) {
        this.calls.lookup(id, function)
    }

    override fun clear() {
        this.calls.clear()
    }

    companion object {
        /**
         * Built once, when the companion object is initialised, so every caller of instance shares
         * the same backing registry.
         */
        val instance: CallCache = CallCache(ChatDatabase.callRegistry)
    }
}
