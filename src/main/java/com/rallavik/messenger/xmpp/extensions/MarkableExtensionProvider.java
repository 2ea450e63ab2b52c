package com.rallavik.messenger.xmpp.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 This class is used by smack to convert XML stanza extension to java object
 */
public class MarkableExtensionProvider extends ExtensionElementProvider<MarkableExtension> {


    /**
     * The element carries no data, so nothing is read and the parser is not advanced.
     */
    @Override
    public MarkableExtension parse(XmlPullParser parser, int initialDepth)  {

        return new MarkableExtension();

    }
}
