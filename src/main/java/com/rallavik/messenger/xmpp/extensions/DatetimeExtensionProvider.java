/*
 * Builds a DatetimeExtension from a stanza by reading pull-parser events. Text directly inside the
 * extension's own element becomes the time. Parsing stops at that element's end tag or at any
 * other start tag.
 */
package com.rallavik.messenger.xmpp.extensions;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 This class is used by smack to convert XML stanza extension to java object
 */
public class DatetimeExtensionProvider extends ExtensionElementProvider<DatetimeExtension> {


    @Override
    public DatetimeExtension parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        DatetimeExtension datetime = new DatetimeExtension();

        // The loop exits only through a return: on the element's own end tag, or on a start tag
        // with a different name.
        while(true) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    if (parser.getName().equals(datetime.getElementName())) {
                        // An empty tag stores an empty time, and next() moves to its end tag, so
                        // the following pass returns.
                        if (parser.isEmptyElementTag()) {
                            datetime.setTime("");
                            parser.next();
                        } else if (parser.next() == XmlPullParser.TEXT) {
                            datetime.setTime(parser.getText());
                            parser.next();
                        }
                        break;
                    }
                    // A start tag with a different name, such as a nested child left after the
                    // check above, returns the extension with whatever has been read so far.
                    return datetime;
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals(datetime.getElementName())) {
                        return datetime;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
