package com.rallavik.messenger.xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class SubtypeExtensionProvider extends EmbeddedExtensionProvider {

    @Override
    protected SubtypeExtension createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
        // The attribute name comes from the Kotlin companion; a missing attribute passes an empty
        // string to SubtypeExtension.
        String subtype = (String)attributeMap.get(SubtypeExtension.Companion.getAttributeName());
        return new SubtypeExtension(subtype != null ? subtype : "");
    }
}
