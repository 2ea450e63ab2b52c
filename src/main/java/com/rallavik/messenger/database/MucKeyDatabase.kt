/*
 * Stores per-id key pairs in an encrypted SQLite table and reads them back asynchronously. Writes
 * run at once on the caller's thread through DatabaseHelper's writable database. The two lookups
 * are wrapped in Runnable loaders, put on the shared TaskQueue, and report through a callback.
 * createTables must run before any insert or lookup, and its trigger ties key rows to the dialogs
 * table so that deleting a dialog also deletes its keys.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import com.rallavik.messenger.cache.NotificationSender
import com.rallavik.messenger.utils.TaskQueue
import net.sqlcipher.database.SQLiteConstraintException
import net.sqlcipher.database.SQLiteDatabase

class MucKeyDatabase(private val queue: TaskQueue): ServiceMarker, NotificationSender {

    fun createTables(db: SQLiteDatabase) {
        DatabaseHelper.executeSql( db, "CREATE TABLE IF NOT EXISTS ${Tables.keys} (${Columns.localId}  integer primary key autoincrement," +
                "${Columns.id} TEXT UNIQUE NOT NULL," +
                "${Columns.publicKey} TEXT NOT NULL DEFAULT '',${Columns.privateKey} TEXT NOT NULL DEFAULT '');")
        createDeleteKeysTrigger( db )
    }

    fun createIndexes(db: SQLiteDatabase) {
        createTagKeysIndex( db )
    }

    // removes the keys of a dialog when the dialog is deleted
    private fun createDeleteKeysTrigger(database: SQLiteDatabase) {
        // Dropping first means the create statement below always installs the current trigger body
        // instead of keeping an older trigger with the same name.
        database.execSQL("DROP TRIGGER IF EXISTS delete_keys")
        val sql = """create trigger if not exists delete_keys after delete on dialogs
begin
 delete from ${Tables.keys} where ${Columns.id} = old.dialogId ;
 end""".trimIndent()
        database.execSQL(sql)
    }

    private fun createTagKeysIndex(database: SQLiteDatabase) {
        val createId = "CREATE INDEX IF NOT EXISTS tag_keys ON ${Tables.keys} (${Columns.id})"
        database.execSQL(createId)

    }

    fun upgradeSchemaStep(db: SQLiteDatabase, version: Int) {
    }

    /**
     * Only id and public key are inserted, so privateKey takes the column default of empty string,
     * and a later private-key lookup for this id yields "".
     */
    override fun sendNotice(id: String, publicKey: String) {

        val database = DatabaseHelper.instance().getWritableDatabase( DatabaseHelper.password() )

        val values = ContentValues()

        values.put(Columns.id, id)
        values.put(Columns.publicKey, publicKey)

        database.insert(Tables.keys, null, values)
    }

    override fun sendNoticeWithBody(id: String, publicKey: String, privateKey: String) {
        val database = DatabaseHelper.instance().getWritableDatabase( DatabaseHelper.password() )

        val values = ContentValues()

        values.put(Columns.id, id)
        values.put(Columns.publicKey, publicKey)
        values.put(Columns.privateKey, privateKey)

        // Because id is UNIQUE, inserting an id that is already stored fails with a constraint
        // error, and swallowing it leaves the first stored keys unchanged rather than replacing
        // them.
        try {
            database.insert(Tables.keys, null, values)
        } catch ( error : SQLiteConstraintException) {
            // keys for this id are already stored
        }
    }

    /**
     * Returns immediately; the public key reaches the callback later, from the queue, once
     * PublicKeyLoader runs.
     */
    override fun requestNotice(id: String, function: (key: String) -> Unit) {
        queue.enqueue(PublicKeyLoader( id, function))
    }

    /**
     * Enqueues a lookup of the private key, not a removal; the callback gets the stored
     * privateKey, or "" when the id has no row.
     */
    override fun cancelNotice(id: String, function: (key: String) -> Unit) {
        queue.enqueue( PrivateKeyLoader( id, function))
    }

    class PublicKeyLoader( private val id: String, private val completion: (key: String) -> Unit): Runnable {
        override fun run() {
            val database = DatabaseHelper.instance().getWritableDatabase( DatabaseHelper.password() )

            val sql = "select ${Columns.publicKey} FROM ${Tables.keys} where ${Columns.id} = ?"

            database.beginTransaction()
            val cursor = database.rawQuery(sql, arrayOf(id))

            // use closes the cursor even if reading throws; with no matching row the key is "", so
            // a caller cannot tell a missing id from a stored empty key.
            val key = cursor.use {
                if( it.moveToFirst() ){
                    it.getString(it.getColumnIndex(Columns.publicKey))
                } else {
                    ""
                }
            }
            database.endTransaction()

            completion( key )
        }
    }

    class PrivateKeyLoader( private val id: String, private val completion: (key: String) -> Unit): Runnable {
        override fun run() {
            val database = DatabaseHelper.instance().getWritableDatabase( DatabaseHelper.password() )

            val selectCall = "select ${Columns.privateKey} FROM ${Tables.keys} where ${Columns.id} = ?"

            val cursor = database.rawQuery(selectCall, arrayOf(id))

            val key = cursor.use {
                if( it.moveToFirst() ){
                    it.getString(it.getColumnIndex(Columns.privateKey))
                } else {
                    ""
                }
            }

            completion( key )
        }
    }


    object Columns {

        const val id = "id"
        const val publicKey = "publicKey"
        const val privateKey = "privateKey"

        const val localId = "localId"

    }

    object Tables {

        const val keys = "MucKeys"

    }

}
