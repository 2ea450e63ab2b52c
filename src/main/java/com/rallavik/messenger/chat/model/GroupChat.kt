package com.rallavik.messenger.chat.model

import com.rallavik.messenger.xmpp.JidRallavik as XmppJid

/**
 * Chat between the local and remote JIDs; every field and behaviour comes from RallavikChat.
 */
class GroupChat(
    localJid: XmppJid,
    remoteJid: XmppJid
) : RallavikChat(localJid, remoteJid) {
    companion object {
        val chatKey = "GoWO#@0S!FxYZ9RDs4W@EodnLHryga"
    }
}
