/*
 * Event whose only content is the not-connected message passed to it.
 */
package com.rallavik.messenger.eventbus

class XMPPNotConnected(message:String) : Event(message)
