package com.rallavik.messenger.xmpp.xep0045

import com.rallavik.messenger.chat.model.ChatMessage

/**
 * A room message waiting for its room's keys, with the manager that sends it once they are loaded.
 */
class DialogCheckCoroutine(val message: ChatMessage, val outer: GroupChatManager)
