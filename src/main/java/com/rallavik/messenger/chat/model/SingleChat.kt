package com.rallavik.messenger.chat.model

import com.rallavik.messenger.xmpp.JidRallavik

/**
 * This chat represents a single chat between two contacts.
 */
class SingleChat(localJid: JidRallavik, remoteJid: JidRallavik) : RallavikChat(localJid, remoteJid) {
    companion object {
        /**
         * The secret key.
         */
        val secret: String = "YOUR_SECRET_KEY"
    }
}
