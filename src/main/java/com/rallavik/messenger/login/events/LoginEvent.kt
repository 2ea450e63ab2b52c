/*
 * Event class with two constructors, one taking an XMPP TCP connection and one empty.
 */
package com.rallavik.messenger.login.events

import org.jivesoftware.smack.tcp.XMPPTCPConnection

class LoginEvent {
    constructor(connection: XMPPTCPConnection)

    constructor()
}
