package com.rallavik.messenger.xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class SubtypeExtensionProvider extends EmbeddedExtensionProvider {

    @Override
    protected SubtypeExtension createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
        // The attribute name comes from the Kotlin companion; a missing attribute passes null to
        // SubtypeExtension.
        return new SubtypeExtension((String)attributeMap.get(SubtypeExtension.Companion.getAttributeName()));
    }
}
