/*
 * Callback told when an XMPP TCP connection is established, receiving that connection, and when
 * the connection closes.
 */
package com.rallavik.messenger.xmpp;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public interface XmppConnectionCallback {
    void onConnected(XMPPTCPConnection conn);
    void onConnectionClosed();
}
