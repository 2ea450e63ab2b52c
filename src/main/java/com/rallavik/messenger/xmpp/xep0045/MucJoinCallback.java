/*
 * Callback with one no-argument method that signals a room join has completed.
 */
package com.rallavik.messenger.xmpp.xep0045;

public interface MucJoinCallback {
    public void onJoinComplete();
}
