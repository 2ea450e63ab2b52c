/*
 * Checks the Smack extension providers. After ExtensionProviders.register(), a hand-written chat
 * stanza parsed with PacketParserUtils yields each custom child as its own class with its values,
 * and a written SelfdestructionExtension parses back to the same duration. Registration comes
 * first because Smack picks a provider at the moment it parses an element.
 */
package com.rallavik.messenger.xmpp

import com.rallavik.messenger.xmpp.extensions.DeleteExtension
import com.rallavik.messenger.xmpp.extensions.ExtensionProviders
import com.rallavik.messenger.xmpp.extensions.ReceivedExtension
import com.rallavik.messenger.xmpp.extensions.RecordingExtension
import com.rallavik.messenger.xmpp.extensions.SelfdestructionExtension
import com.rallavik.messenger.xmpp.extensions.SubtypeExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtensionProvidersTest {
    /**
     * Both inputs in this test are message stanzas, so the cast holds.
     */
    private fun parse(xml: String): Message = PacketParserUtils.parseStanza(xml) as Message

    @Test
    fun customElementsParseIntoTheirClassesOnceRegistered() {
        ExtensionProviders.register()
        val message = parse("<message xmlns='jabber:client' from='a@x/r' to='b@x' id='m1' type='chat'>" +
                "<subtype xmlns='urn:xmpp:bsd-subtype' subtype='chat.message.delete'/>" +
                "<delete xmlns='com.bsd.rallavik.delete' id='old-7'/>" +
                "<autodestruction xmlns='rallavik:xmpp:chat-autodestruction'>30</autodestruction>" +
                "<received xmlns='urn:xmpp:chat-markers:0' id='m0'/>" +
                "<recording xmlns='http://jabber.org/protocol/recording'/>" +
                "<occupants><occupant jid='c@x' role='2' nick='Carl &amp; co'/><occupant jid='d@x' role='1' nick='D'/></occupants>" +
                "<body>hi</body></message>")
        assertEquals("chat.message.delete", (message.getExtension(SubtypeExtension.namespace) as SubtypeExtension).subtype)
        assertEquals("old-7", (message.getExtension(DeleteExtension.defaultNamespace) as DeleteExtension).id)
        // The element text 30 comes back as the integer 30.
        assertEquals(30, (message.getExtension(SelfdestructionExtension.namespace) as SelfdestructionExtension).duration)
        assertEquals("m0", (message.getExtension(ReceivedExtension.elementName, ReceivedExtension.namespace) as ReceivedExtension).id)
        // The recording element has no content, so only the class it parsed into is checked.
        assertTrue(message.getExtension<org.jivesoftware.smack.packet.ExtensionElement>("recording", "http://jabber.org/protocol/recording") is RecordingExtension)
        val occupants = message.getExtension(OccupantsExtension.ELEMENT_NAME, OccupantsExtension.NAMESPACE) as OccupantsExtension
        // The parser unescapes &amp; to &, roles come back as integers, and occupants keep
        // document order: Carl & co with 2, then D with 1.
        assertEquals(listOf("Carl & co" to 2, "D" to 1), occupants.occupants.map { it.nick to it.role })
        assertEquals("hi", message.body)
        // what is written parses back to the same value
        val again = parse(Message().apply { addExtension(SelfdestructionExtension(45)) }.toXML(null).toString())
        // toXML(null) writes the message with its extension, and parsing that text again must give
        // 45.
        assertEquals(45, (again.getExtension(SelfdestructionExtension.namespace) as SelfdestructionExtension).duration)
    }
}
