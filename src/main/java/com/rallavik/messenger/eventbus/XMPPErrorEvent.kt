/*
 * Event whose only content is the XMPP error message passed to it.
 */
package com.rallavik.messenger.eventbus

class XMPPErrorEvent(message: String) : Event(message)
