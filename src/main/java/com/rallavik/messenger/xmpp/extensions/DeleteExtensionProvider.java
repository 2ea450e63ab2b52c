package com.rallavik.messenger.xmpp.extensions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 This class is used by smack to convert XML stanza extension to java object
 */
public class DeleteExtensionProvider extends EmbeddedExtensionProvider<DeleteExtension> {

    @Override
    protected DeleteExtension createReturnExtension(String currentElement, String currentNamespace,
                                                                Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
        // attributeMap.get yields null when the id attribute is absent, and an empty id is passed to
        // the constructor instead.
        String id = attributeMap.get("id");
        return new DeleteExtension(id != null ? id : "");
    }
}
