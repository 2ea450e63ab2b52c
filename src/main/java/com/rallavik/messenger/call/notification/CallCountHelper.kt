package com.rallavik.messenger.call.notification

import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.xmpp.JidRallavik

object CallCountHelper {


    /**
     * Gets call count for the given jid
     */
    fun fetchCount(jid : JidRallavik, callback : (count : Int) -> Unit) {
        // Counts are keyed by bare JID, so all resources of one contact share a count. The
        // callback runs before fetchCount returns.
        val count = ChatManager2.instance.getCallCount(jid.getBareJidString())
        callback(count)
    }

    /**
     * Stores call count for the given jid
     */
    fun setCount(count : Int, jid: JidRallavik) {
         // Writes under the same bare-JID key that fetchCount reads.
         ChatManager2.instance.setCallCount(jid.getBareJidString(), count)
    }


}
