/*
 * Integer codes for chat list filters: all, individual, group, unread.
 */
package com.rallavik.messenger.chat.model

object ChatFilterType {

    const val ALL_CHAT=1
    const val CHAT_INDIVIDUAL=2
    const val CHAT_GROUP=3
    const val CHAT_UNREAD=4
}
