package com.rallavik.messenger.cache

import com.rallavik.messenger.cache.settings.Config

/** Settings kept by uuid (the config database). */
interface SessionStore {
    fun saveSession(config: Config): Boolean
    fun getSession(uuid: String): Config?
}
