/*
 * Event pairing a multi-user chat room with a new name string.
 */
package com.rallavik.messenger.eventbus

import org.jivesoftware.smackx.muc.MultiUserChat as ChatRoom

class NameChanged(val room: ChatRoom, val name: String)
