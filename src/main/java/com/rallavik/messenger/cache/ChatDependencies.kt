package com.rallavik.messenger.cache

/** The chats under the name the start-up and presenters use. */
typealias ChatDependencies = ChatManager2
