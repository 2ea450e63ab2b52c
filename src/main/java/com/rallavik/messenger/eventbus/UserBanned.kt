/*
 * Event naming a multi-user chat room and the user string concerned.
 */
package com.rallavik.messenger.eventbus

import org.jivesoftware.smackx.muc.MultiUserChat as ChatRoom

class UserBanned(val room: ChatRoom, val user: String)
