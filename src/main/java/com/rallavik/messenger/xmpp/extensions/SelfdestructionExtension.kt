/*
 * Writes an autodestruction element in the rallavik:xmpp:chat-autodestruction namespace whose text
 * is the integer duration, which defaults to 0.
 */
package com.rallavik.messenger.xmpp.extensions

import org.jivesoftware.smack.packet.ExtensionElement

class SelfdestructionExtension(var duration: Int = 0) : ExtensionElement {

	companion object {
		val elementName = "autodestruction"
		val namespace = "rallavik:xmpp:chat-autodestruction"
	}

	override fun getElementName() = Companion.elementName
	override fun getNamespace() = Companion.namespace

	/**
	 * %s prints the Int in decimal, so a duration of 30 gives <autodestruction
	 * xmlns="rallavik:xmpp:chat-autodestruction">30</autodestruction>.
	 */
	override fun toXML(enclosingNamespace: String?) =
			String.format("<%s xmlns=\"%s\">%s</%s>", elementName, namespace, duration, elementName)
}
