package com.rallavik.messenger.cache

import com.rallavik.messenger.database.UserStorage

/** The stored account (profile row) under the name the session uses. */
typealias CachedRepository = UserStorage
