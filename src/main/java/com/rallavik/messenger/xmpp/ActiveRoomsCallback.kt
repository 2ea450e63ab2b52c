package com.rallavik.messenger.xmpp

import com.orhanobut.logger.Logger
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.network.api.responses.ActiveRoomsResponse
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import org.jxmpp.jid.impl.JidCreate

/**
 * Enters again the rooms the server reports active in the last 48 h (room names are the local
 * parts of the room JIDs on the MUC service).
 */
class ActiveRoomsCallback : ApiManager.ActiveRoomsCallback {
    override fun onSuccess(response: List<ActiveRoomsResponse>) {
        for (room in response) {
            val jid = if (room.roomName.contains("@")) room.roomName else room.roomName + "@muc.example"
            GroupChatManager.getInstance().joinRoom(JidCreate.entityBareFrom(jid))
        }
    }

    override fun onFailed() {
        Logger.w("active rooms not loaded")
    }
}
