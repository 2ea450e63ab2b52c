package com.rallavik.messenger.chat.model

import com.rallavik.messenger.xmpp.JidRallavik as XmppJid

/**
 * One-to-one chat; every field and behaviour comes from RallavikChat.
 */
class PrivateChat(
    localJid: XmppJid,
    remoteJid: XmppJid
) : RallavikChat(localJid, remoteJid) {
    companion object {
        val privateChatKey = "VKmXAHyZ%E!VASJ%#l8^g2Lh#Sng^h"
    }
}
