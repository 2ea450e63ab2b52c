/*
 * Registers each custom stanza extension with Smack's global ProviderManager under its element
 * name and namespace pair. Messages parsed after register() runs get typed extensions that
 * MessageSender reads through getExtension, for example SubtypeExtension, ReceivedExtension and
 * DisplayedExtension.
 */
package com.rallavik.messenger.xmpp.extensions

import com.rallavik.messenger.xmpp.extensions.occupants.OccupantExtensionProvider
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtension
import com.rallavik.messenger.xmpp.extensions.occupants.OccupantsExtensionProvider
import org.jivesoftware.smack.provider.ProviderManager

/**
 * Registers the providers of the app's own stanza extensions, so that incoming custom elements
 * parse into their classes instead of StandardExtensionElement. Registering replaces Smack's own
 * chat-marker providers for the same names.
 */
object ExtensionProviders {
    @JvmStatic
    fun register() {
        ProviderManager.addExtensionProvider("contact", "rallavik:xmpp:roster:contact-update", ContactExtensionProvider())
        ProviderManager.addExtensionProvider("date_sent", "rallavik:xmpp:chat-date-sent", DateSentExtensionProvider())
        ProviderManager.addExtensionProvider("datetime", "com.bsd.rallavik.datetime", DatetimeExtensionProvider())
        ProviderManager.addExtensionProvider(DeleteExtension.defaultElementName, DeleteExtension.defaultNamespace, DeleteExtensionProvider())
        ProviderManager.addExtensionProvider(DisplayedExtension.defaultElementName, DisplayedExtension.defaultNamespace, DisplayedExtensionProvider())
        ProviderManager.addExtensionProvider(ReceivedExtension.elementName, ReceivedExtension.namespace, ReceivedExtensionProvider())
        ProviderManager.addExtensionProvider("markable", "urn:xmpp:chat-markers:0", MarkableExtensionProvider())
        ProviderManager.addExtensionProvider("license", "rallavik:xmpp:chat-license", LicenseExtensionProvider())
        ProviderManager.addExtensionProvider(MessageTypeExtension.defaultElementName, MessageTypeExtension.defaultNamespace, MessageTypeExtensionProvider())
        // Only a "photo" element whose namespace resolves to jabber:client matches this key.
        ProviderManager.addExtensionProvider("photo", "jabber:client", PhotoExtensionProvider())
        ProviderManager.addExtensionProvider("platform", "rallavik:xmpp:chat-platform", PlatformExtensionProvider())
        // The element name comes from the enum constant's name, so renaming ChatState2.recording
        // changes what is matched. MessageSender detects the recording state by this namespace
        // alone.
        ProviderManager.addExtensionProvider(ChatState2.recording.name, "http://jabber.org/protocol/recording", RecordingExtensionProvider())
        ProviderManager.addExtensionProvider("reply", "rallavik:xmpp:chat-reply", ReplyExtensionProvider())
        ProviderManager.addExtensionProvider(SelfdestructionExtension.elementName, SelfdestructionExtension.namespace, SelfdestructionExtensionProvider())
        ProviderManager.addExtensionProvider(SubtypeExtension.elementName, SubtypeExtension.namespace, SubtypeExtensionProvider())
        ProviderManager.addExtensionProvider(OccupantsExtension.ELEMENT_NAME, OccupantsExtension.NAMESPACE, OccupantsExtensionProvider())
        // This shares OccupantsExtension.NAMESPACE with the entry above. Keys are element and
        // namespace pairs, so the "occupant" and occupants-element providers coexist.
        ProviderManager.addExtensionProvider("occupant", OccupantsExtension.NAMESPACE, OccupantExtensionProvider())
    }
}
