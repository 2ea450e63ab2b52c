/*
 * Extra chat state enum kept beside Smack's ChatState, with the single constant recording.
 */
package com.rallavik.messenger.xmpp.extensions;

public enum ChatState2 {
    recording;
}
