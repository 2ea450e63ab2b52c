package com.rallavik.messenger.database

/** The chat database under the name the stores use. */
typealias DatabaseHelper = ChatDatabase

/** The chat database under the name the notifications use. */
typealias DatabaseManager = ChatDatabase
