/*
 * Integer codes for chat kinds and group-chat states, with -1 marking an invalid chat.
 */
package com.rallavik.messenger.chat.model

object ChatType {
    const val INVALID_CHAT=-1
    const val SINGLE_CHAT=1
    const val GROUP_CHAT=2
    const val GROUP_CHAT_DISABLED=3
    const val GROUP_CHAT_CREATE_ERROR=4
    const val CHAT_CHANNEL_KEYS_MISSING=4
    const val CHAT_CHANNEL_DELETE_GROUP=5
}
