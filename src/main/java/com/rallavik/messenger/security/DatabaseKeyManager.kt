package com.rallavik.messenger.security

import com.rallavik.messenger.cache.ConfigCache
import com.rallavik.messenger.cache.settings.Config
import com.rallavik.messenger.utils.ChatUtils
import java.security.MessageDigest

/**
 * The key of the chat database. Until the databases are keyed it is the built-in key; keying
 * derives it from the user's secret (private key, or hashed jid for older installs) and keeps it
 * in the encrypted config database. A keyed install accepts only the secret it was keyed with.
 */
object DatabaseKeyManager {
    /** Config row holding the derived chat database key. */
    private const val KEY_UUID = "5f0c2a4e-7d1b-4c8e-9a63-2b7e1d04c915"

    /** Derived by verifyKey and kept by markKeyed(true). */
    @Volatile
    private var pendingKey: String? = null

    private fun derive(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun storedKey(): String? =
        ConfigCache.instance.getSession(KEY_UUID)?.value?.takeIf { it.isNotEmpty() }

    /**
     * False for an empty secret, or when the install is keyed with another secret. Otherwise the
     * derived key becomes the one getDatabaseKey gives, until markKeyed.
     */
    @JvmStatic
    fun verifyKey(secret: String?): Boolean {
        if (secret.isNullOrBlank()) {
            return false
        }
        val candidate = derive(secret)
        val stored = storedKey()
        if (stored != null && stored != candidate) {
            return false
        }
        pendingKey = candidate
        return true
    }

    /**
     * true stores the verified key (a no-op without one); false forgets the stored key.
     * Returns whether the install is keyed afterwards.
     */
    @JvmStatic
    fun markKeyed(keyed: Boolean): Boolean {
        val value = if (keyed) pendingKey ?: return isKeyed() else ""
        val config = Config(KEY_UUID, System.currentTimeMillis())
        config.value = value
        if (ConfigCache.instance.saveSession(config)) {
            pendingKey = null
        }
        return isKeyed()
    }

    @JvmStatic
    fun isKeyed(): Boolean = storedKey() != null

    /** The verified key while keying, then the stored key; the built-in key before that. */
    @JvmStatic
    fun getDatabaseKey(): String = pendingKey ?: storedKey() ?: ChatUtils.Helpers.key
}
