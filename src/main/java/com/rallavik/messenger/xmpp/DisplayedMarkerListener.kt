/*
 * Listens for stanzas carrying a DisplayedExtension: the marker's message id is dropped from the
 * pending markers, then DisplayedStatusCallback is subscribed to that id so the stored message
 * gets updated.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.xmpp.extensions.DisplayedExtension
import com.orhanobut.logger.Logger
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza

internal object DisplayedMarkerListener : StanzaListener {
    override fun processStanza(packet: Stanza) {
        val receipt = packet.getExtension<DisplayedExtension>(DisplayedExtension.defaultElementName, DisplayedExtension.defaultNamespace)

        // Stanzas without the extension are ignored.
        if (receipt != null) {
            Logger.d("marker recibido por el server")
            ChatRepository.getInstance().deletePendingMarker(receipt.id)
            ChatRepository.getInstance().subscribeToMessage(receipt.id, DisplayedStatusCallback)
        }
    }
}
