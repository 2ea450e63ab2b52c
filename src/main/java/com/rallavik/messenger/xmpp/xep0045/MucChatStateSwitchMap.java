/*
 * Static tables turn a chat state's ordinal into a small case number for switches in the
 * multi-user chat code. Both arrays are filled once, in the static initializer, when the class
 * loads. Any ordinal without an entry stays 0 and matches no case.
 */
package com.rallavik.messenger.xmpp.xep0045;

import com.rallavik.messenger.xmpp.extensions.ChatState2;

import org.jivesoftware.smackx.chatstates.ChatState;

// Ordinal lookup tables for switches over the chat state enums.
public final class MucChatStateSwitchMap {
    public static final int[] $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState = new int[ChatState.values().length];
    public static final int[] $SwitchMap$com$rallavik$messenger$xmpp$extensions$ChatState2;

    static {
        // Unlike XmppChatStateSwitchMap, active has no entry here, so it keeps 0; composing,
        // paused, inactive and gone get 1 to 4.
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.composing.ordinal()] = 1;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.paused.ordinal()] = 2;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.inactive.ordinal()] = 3;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.gone.ordinal()] = 4;
        // The ChatState2 table is created inside the initializer, and its only entry maps
        // recording to 1.
        $SwitchMap$com$rallavik$messenger$xmpp$extensions$ChatState2 = new int[ChatState2.values().length];
        $SwitchMap$com$rallavik$messenger$xmpp$extensions$ChatState2[ChatState2.recording.ordinal()] = 1;
    }
}
