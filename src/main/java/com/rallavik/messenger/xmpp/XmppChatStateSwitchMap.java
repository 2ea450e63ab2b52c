/*
 * Static tables turn an enum constant's ordinal into a small case number, so a switch over Smack's
 * ChatState or over ChatState2 can index an array by ordinal. Both arrays are filled once, in the
 * static initializer, when the class loads. An ordinal with no entry stays 0 and matches no case.
 */
package com.rallavik.messenger.xmpp;

import com.rallavik.messenger.xmpp.extensions.ChatState2;

import org.jivesoftware.smackx.chatstates.ChatState;

// Ordinal lookup tables for switches over the chat state enums.
public final class XmppChatStateSwitchMap {
    public static final int[] $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState = new int[ChatState.values().length];
    public static final int[] $SwitchMap$com$rallavik$messenger$xmpp$extensions$ChatState2;

    static {
        // Active maps to 1 and gone to 5, in the order written; any ChatState constant not
        // assigned here keeps 0.
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.active.ordinal()] = 1;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.composing.ordinal()] = 2;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.paused.ordinal()] = 3;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.inactive.ordinal()] = 4;
        $SwitchMap$org$jivesoftware$smackx$chatstates$ChatState[ChatState.gone.ordinal()] = 5;
        // This table is sized from ChatState2.values() inside the initializer rather than at its
        // declaration; its only entry maps recording to 1.
        $SwitchMap$com$rallavik$messenger$xmpp$extensions$ChatState2 = new int[ChatState2.values().length];
        $SwitchMap$com$rallavik$messenger$xmpp$extensions$ChatState2[ChatState2.recording.ordinal()] = 1;
    }
}
