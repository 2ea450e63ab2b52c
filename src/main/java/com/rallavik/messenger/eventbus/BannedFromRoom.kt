/*
 * Event payload holding only the multi-user chat room it refers to.
 */
package com.rallavik.messenger.eventbus

import org.jivesoftware.smackx.muc.MultiUserChat as ChatRoom

class BannedFromRoom(val room: ChatRoom)
