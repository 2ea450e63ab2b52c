/*
 * Builds a chat-markers receipt, <received xmlns="urn:xmpp:chat-markers:0" id="…"></received>,
 * carrying the id it was constructed with.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.StringUtils

class ReceivedExtension(val id: String) : ExtensionElement {

	/**
	 * Keeping the names in the companion lets other code read them without an instance; the
	 * overrides below return them.
	 */
	companion object {
		val elementName = "received"
		val namespace = "urn:xmpp:chat-markers:0"
	}

	override fun getElementName() = Companion.elementName
	override fun getNamespace() = Companion.namespace

	/**
	 * escapeForXmlAttribute turns characters such as " and & into entities before id is placed in
	 * the attribute.
	 */
	override fun toXML(enclosingNamespace: String?) =
			String.format("<%s xmlns=\"%s\" id=\"%s\"></%s>", elementName, namespace, StringUtils.escapeForXmlAttribute(id), elementName)
}
