/*
 * Provides one shared SessionStore that passes saving and lookup of Config sessions straight to
 * ConfigDatabaseHelper.configStore.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.database.ConfigDatabaseHelper
import com.rallavik.messenger.cache.settings.Config

// Singleton Class
class ConfigCache private constructor(private val store: SessionStore): SessionStore {

    override fun saveSession(newConfig: Config): Boolean {
        return store.saveSession(newConfig)
    }

    /**
     * Null means the backing store returned no session for this uuid.
     */
    override fun getSession(uuid: String): Config? {
        return store.getSession(uuid)
    }

    companion object {
        val instance: ConfigCache = ConfigCache(ConfigDatabaseHelper.configStore)
    }

}
