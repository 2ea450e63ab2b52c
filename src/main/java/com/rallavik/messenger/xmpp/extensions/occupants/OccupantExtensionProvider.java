/*
 * Smack embedded-extension provider that builds an OccupantExtension directly from the element's
 * attribute map, ignoring element name, namespace and nested content.
 */
package com.rallavik.messenger.xmpp.extensions.occupants;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class OccupantExtensionProvider extends EmbeddedExtensionProvider<OccupantExtension> {

    @Override
    protected OccupantExtension createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
        return new OccupantExtension(attributeMap);
    }
}
