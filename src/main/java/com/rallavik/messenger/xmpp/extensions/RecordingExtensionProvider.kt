/*
 * Rebuilds a RecordingExtension from the name of the current tag.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

class RecordingExtensionProvider : ExtensionElementProvider<RecordingExtension>(){

    override fun parse(parser: XmlPullParser, initialDepth: Int): RecordingExtension {
        // The tag name must match a ChatState2 constant exactly, or valueOf throws
        // IllegalArgumentException.
        return RecordingExtension(ChatState2.valueOf(parser.name))
    }
}
