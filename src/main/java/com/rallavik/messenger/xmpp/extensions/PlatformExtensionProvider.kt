/*
 * Reads a platform element back into a PlatformExtension by advancing the pull parser until that
 * element closes, storing its text as platform.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

class PlatformExtensionProvider : ExtensionElementProvider<PlatformExtension>(){

    override fun parse(parser: XmlPullParser, initialDepth: Int): PlatformExtension {

        // platform starts as "", so a platform element with no text yields an empty string.
        val extension = PlatformExtension("")

        // Reads the element's text; stops at its end tag or at any other start tag
        loop@ while (true) {

            when (parser.eventType) {
                // Event 2 is START_TAG; meeting a different element's start tag breaks out at
                // once.
                2 -> {
                    if (parser.name == extension.elementName) {
                        // A self-closing <platform/> keeps platform empty, and next() advances so
                        // the loop reaches its end tag.
                        if (parser.isEmptyElementTag) {
                            extension.platform = ""
                            parser.next()
                        } else {
                            when (parser.next()) {
                                // Event 4 is TEXT, which becomes platform; next() then lands on
                                // the closing tag.
                                4 -> {
                                    extension.platform = parser.text
                                    parser.next()
                                }
                            }
                        }
                    } else {
                        break@loop
                    }
                }

                // Event 3 is END_TAG; only </platform> ends the loop.
                3 -> {
                    if (parser.name == extension.elementName) {
                        break@loop
                    }
                }
            }
        }

        return extension
    }
}
