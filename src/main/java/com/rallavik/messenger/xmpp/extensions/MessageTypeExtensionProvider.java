/*
 * Builds a MessageTypeExtension by walking pull-parser events and storing the text inside the
 * extension's own element as the message type. It returns at that element's end tag, or at the
 * first start tag with another name, so nested content is never read.
 */
package com.rallavik.messenger.xmpp.extensions;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 This class is used by smack to convert XML stanza extension to java object
 */
public class MessageTypeExtensionProvider extends ExtensionElementProvider<MessageTypeExtension> {


    @Override
    public MessageTypeExtension parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        MessageTypeExtension messageTypeExtension = new MessageTypeExtension();

        while(true) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    if (parser.getName().equals(messageTypeExtension.getElementName())) {
                        // A self-closing element stores an empty message type; the following
                        // next() lands on its end tag, which ends parsing on the next pass.
                        if (parser.isEmptyElementTag()) {
                            messageTypeExtension.setMessageType("");
                            parser.next();
                        } else if (parser.next() == XmlPullParser.TEXT) {
                            messageTypeExtension.setMessageType(parser.getText());
                            parser.next();
                        }
                        break;
                    }
                    // Reaching a start tag with any other name ends parsing and returns the
                    // extension as it stands.
                    return messageTypeExtension;
                }
                // Only the extension's own end tag returns; an end tag with another name falls
                // through to the next pass.
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals(messageTypeExtension.getElementName())) {
                        return messageTypeExtension;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
