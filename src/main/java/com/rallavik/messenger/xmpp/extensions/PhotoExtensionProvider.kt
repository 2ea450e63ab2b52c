/*
 * Parses an element into a PhotoExtension, stepping the pull parser until the element closes and
 * keeping its text content as data.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

class PhotoExtensionProvider : ExtensionElementProvider<PhotoExtension>(){

    override fun parse(parser: XmlPullParser, initialDepth: Int): PhotoExtension {

        // data starts as "", so the result is never null even when no text event is seen.
        val extension = PhotoExtension("")

        // Reads the element's text; stops at its end tag or at any other start tag
        loop@ while (true) {

            when (parser.eventType) {
                // START_TAG (2): the element's own tag is read, and a start tag with any other
                // name ends parsing early.
                2 -> {
                    if (parser.name == extension.elementName) {
                        // For a self-closing tag, data stays empty and next() steps to the end tag
                        // that stops the loop.
                        if (parser.isEmptyElementTag) {
                            extension.data = ""
                            parser.next()
                        } else {
                            when (parser.next()) {
                                // TEXT (4): the body becomes data, then next() moves on to the
                                // closing tag.
                                4 -> {
                                    extension.data = parser.text
                                    parser.next()
                                }
                            }
                        }
                    } else {
                        break@loop
                    }
                }

                // END_TAG (3) with the element's own name is the only end tag that finishes the
                // loop.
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
