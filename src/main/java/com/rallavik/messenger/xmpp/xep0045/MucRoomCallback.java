/*
 * Callback told of a room's new RallavikChat state, or that the room was left.
 */
package com.rallavik.messenger.xmpp.xep0045;

import com.rallavik.messenger.chat.model.RallavikChat;

public interface MucRoomCallback {
    public void onRoomChanged(RallavikChat room);
    public void onRoomLeft();
}
