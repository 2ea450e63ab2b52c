/*
 * Holds two nullable lists, contacts and chats, for forwarding.
 */
package com.rallavik.messenger.chat.model

import com.rallavik.messenger.contacts.model.Contact2

data class ForwardList(val contacts: List<Contact2>?, val dialogs: List<RallavikChat>?)
