/*
 * Listens for stanzas with a ReceivedExtension: the pending marker for that message id is deleted,
 * and ReadStatusCallback is subscribed to the id to flag the stored message.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.xmpp.extensions.ReceivedExtension
import com.orhanobut.logger.Logger
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza

internal object ReceivedMarkerListener : StanzaListener {
    override fun processStanza(packet: Stanza) {
        val receipt = packet.getExtension<ReceivedExtension>(ReceivedExtension.elementName, ReceivedExtension.namespace)

        // Stanzas without the extension are ignored.
        if (receipt != null) {
            Logger.d("marker recibido por el server, id mensaje : " + receipt.id)
            ChatRepository.getInstance().deletePendingMarker(receipt.id)
            ChatRepository.getInstance().subscribeToMessage(receipt.id, ReadStatusCallback)
        }
    }
}
