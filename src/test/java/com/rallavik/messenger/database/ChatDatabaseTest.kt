/*
 * Opens the chat database with its key and checks its schema, the user-storage reads, and one
 * upgrade step. In both tests the config database is opened before the chat database, and both
 * tests work on the same ChatDatabase singleton. The first test lists sqlite_master, empties
 * profile, license and addon, writes a profile, two licenses and a user, and reads them back
 * through the user storage. The second test replaces messages with an older layout and runs only
 * the 113 to 114 step.
 */
package com.rallavik.messenger.database

import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.cache.AuthSession
import com.rallavik.messenger.security.DatabaseKeyManager
import com.rallavik.messenger.xmpp.JidRallavik
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatDatabaseTest {
    @Test
    fun opensWithTablesAndKeepsTheSignedInLicensedUser() {
        ConfigDatabaseHelper.getInstance().getWritableDatabase(ConfigDatabaseHelper.databaseKey)
        val db = ChatDatabase.getInstance().getWritableDatabase(DatabaseKeyManager.getDatabaseKey())
        // generateSequence stops at the first null, which comes once moveToNext fails, so every
        // row's name is collected; use closes the cursor.
        val names = db.rawQuery("select name from sqlite_master", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        // containsAll allows extra objects such as indexes; the found set is the failure message,
        // so a failure shows what does exist.
        assertTrue(names.toString(), names.containsAll(listOf("profile", "license", "addon", "user_keys",
            "RhYmxldXNlcn", "contacts", "jid_info", "occupants", "dialogs", "messages", "attachments",
            "markers", "MucKeys", "call", "uploaded_logs", "view_dialogs", "view_occupants", "view_contacts")))

        // Emptied so the reads below see only the rows written here.
        listOf("profile", "license", "addon").forEach { db.delete(it, null, null) }
        val storage = ChatDatabase.getUserStorage()
        storage.saveProfile(AccountInfo(JidRallavik("alice@rallavik.example"), "alice", "token-1"))
        // Of the two licenses, the reads below expect the first one's date, organization 3 and
        // addon level 2, not the second's 9 and 5, whose date 1L is long past.
        storage.saveLicense(7, 3, 1, 2, 4, true, 1_900_000_000_000L)
        storage.saveLicense(8, 9, 1, 5, 4, true, 1L)
        ChatDatabase.getInstance().insertUser("alice", "secret")

        var stored: AccountInfo? = null
        // stored is checked right after subscribe without waiting, so the profile must be
        // delivered before subscribe returns.
        storage.subscribe { stored = it }
        assertEquals("alice", stored?.login)
        assertEquals("token-1", stored?.userToken)
        assertEquals(1_900_000_000_000L, storage.getExpirationDate())
        assertEquals(3, storage.getOrganizationId())
        assertEquals(2, storage.getAddonLevelId())
        // Expected to be 0 with the kept license's expiration far in the future.
        assertEquals(0, storage.getExpirate())
        // Expected true once the profile and insertUser's credentials are stored.
        assertTrue(AuthSession.getInstance().isAuthenticated())
    }

    /** The version-114 step rebuilds messages with the reply column and keeps the stored rows. */
    @Test
    fun upgradeTo114KeepsTheMessagesInTheRebuiltTable() {
        ConfigDatabaseHelper.getInstance().getWritableDatabase(ConfigDatabaseHelper.databaseKey)
        val db = ChatDatabase.getInstance().getWritableDatabase(DatabaseKeyManager.getDatabaseKey())
        // messages is rebuilt in the layout from before version 114, without reply_to_message_id.
        db.execSQL("DROP TABLE messages")
        db.execSQL("CREATE TABLE messages (localId integer primary key autoincrement, id text UNIQUE, dialogId TEXT, sender TEXT, " +
            "receiver TEXT, message_owner TEXT, body TEXT, nick TEXT, status INTEGER, attachments INTEGER, markable TEXT, " +
            "dateTime INTEGER, dateSent INTEGER, platform TEXT, messageType TEXT, time TEXT, deliveredIds TEXT, isMine INTEGER, " +
            "readIds TEXT, subtype TEXT, autodestruction INTEGER)")
        // One row with only id and body set is enough to show that rows survive the rebuild.
        db.execSQL("INSERT INTO messages (id, body) VALUES ('m1', 'hola')")
        // Only the 113 to 114 step runs, on the table just made.
        ChatDatabase.getInstance().onUpgrade(db, 113, 114)
        db.rawQuery("select body, reply_to_message_id from messages where id = 'm1'", null).use { c ->
            assertTrue(c.moveToNext())
            assertEquals("hola", c.getString(0))
            // The new column reads as an empty string for the carried-over row, not null.
            assertEquals("", c.getString(1))
        }
    }
}
