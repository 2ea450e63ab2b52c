package com.rallavik.messenger.cache.history

import com.rallavik.messenger.chat.model.ChatMessage
import java.util.concurrent.CopyOnWriteArrayList

/** The messages of one chat held in memory, and the date they were loaded up to. */
class MessageHistory(var messages: CopyOnWriteArrayList<ChatMessage>, var lastKnownDate: String)
