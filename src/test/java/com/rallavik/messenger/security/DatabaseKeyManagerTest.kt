/*
 * Checks the keying rules of DatabaseKeyManager in one pass. Before any secret, the database key
 * is the built-in ChatUtils.Helpers.key. The first accepted secret derives a different key, which
 * markKeyed(true) then fixes. From then on only that same secret verifies, and the derived key
 * stays put.
 */
package com.rallavik.messenger.security

import com.rallavik.messenger.database.ConfigDatabaseHelper
import com.rallavik.messenger.utils.ChatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseKeyManagerTest {
    @Test
    fun keyingTakesTheFirstSecretAndRefusesAnother() {
        ConfigDatabaseHelper.getInstance().getWritableDatabase(ConfigDatabaseHelper.databaseKey)
        assertFalse(DatabaseKeyManager.markKeyed(false))
        assertEquals(ChatUtils.Helpers.key, DatabaseKeyManager.getDatabaseKey())

        assertFalse(DatabaseKeyManager.verifyKey(""))
        assertTrue(DatabaseKeyManager.verifyKey("private-key"))
        val derived = DatabaseKeyManager.getDatabaseKey()
        assertNotEquals(ChatUtils.Helpers.key, derived)
        assertTrue(DatabaseKeyManager.markKeyed(true))

        // A different secret after keying is refused and leaves the derived key untouched.
        assertFalse(DatabaseKeyManager.verifyKey("another-key"))
        assertEquals(derived, DatabaseKeyManager.getDatabaseKey())
        assertTrue(DatabaseKeyManager.verifyKey("private-key"))
    }
}
