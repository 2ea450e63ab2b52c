/*
 * Event payload holding only the multi-user chat room it concerns.
 */
package com.rallavik.messenger.eventbus

import org.jivesoftware.smackx.muc.MultiUserChat as ChatRoom

class AdminGranted(val room: ChatRoom)
