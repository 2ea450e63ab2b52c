/*
 * Builds a SelfdestructionExtension by walking pull-parser events and reading the text inside the
 * extension's own element as an integer duration. The element's end tag, or a start tag with any
 * other name, returns the extension. So an empty element, numeric text and non-numeric text each
 * give a distinct outcome.
 */
package com.rallavik.messenger.xmpp.extensions;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 This class is used by smack to convert XML stanza extension to java object
 */
public class SelfdestructionExtensionProvider extends ExtensionElementProvider<SelfdestructionExtension> {


    @Override
    public SelfdestructionExtension parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        SelfdestructionExtension selfdestruction = new SelfdestructionExtension();

        while(true) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    // Only the extension's own element is read; any other start tag returns at
                    // once.
                    if (parser.getName().equals(selfdestruction.getElementName())) {
                        if (parser.isEmptyElementTag()) {
                            // An empty element stores -1 as the duration, which differs from the
                            // unset duration left by non-numeric text.
                            selfdestruction.setDuration(-1);
                            parser.next();
                        } else if (parser.next() == XmlPullParser.TEXT) {
                            // The text is trimmed before parsing: "30" and " 30" give 30, while
                            // "abc" leaves the duration unset.
                            try {
                                selfdestruction.setDuration(Integer.parseInt(parser.getText().trim()));
                            } catch (NumberFormatException e) {
                                // Not a number; the duration stays unset.
                            }
                            // next() runs after a successful parse and after a
                            // NumberFormatException alike, so the parser moves on to the end tag
                            // in both cases.
                            parser.next();
                        }
                        break;
                    }
                    // A start tag with another name ends parsing and returns the extension as read
                    // so far.
                    return selfdestruction;
                }
                case XmlPullParser.END_TAG: {
                    // The extension's own end tag ends parsing; for <x>30</x> with this element
                    // name, the duration is 30 by this point.
                    if (parser.getName().equals(selfdestruction.getElementName())) {
                        return selfdestruction;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
