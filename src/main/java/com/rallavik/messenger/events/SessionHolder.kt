package com.rallavik.messenger.events

/** The session under the name the XMPP and API code uses. */
typealias SessionHolder = SessionManager
