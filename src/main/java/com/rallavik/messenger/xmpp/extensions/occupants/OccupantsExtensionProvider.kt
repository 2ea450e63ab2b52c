/*
 * Builds an OccupantsExtension from the child extensions parsed inside an occupants element,
 * ignoring the element's own attributes.
 */
package com.rallavik.messenger.xmpp.extensions.occupants

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider

class OccupantsExtensionProvider : EmbeddedExtensionProvider<OccupantsExtension>() {

    override fun createReturnExtension(currentElement: String, currentNamespace: String, attributeMap: Map<String, String>, content: MutableList<out ExtensionElement>): OccupantsExtension {
        // The cast expects every parsed child to be an OccupantExtension.
        return OccupantsExtension(content as MutableList<OccupantExtension>)
    }

}
