/*
 * Keeps one login and password pair in an encrypted SQLite table and answers whether such a pair
 * is stored. The table allows only the row with id 0, so every write targets that row.
 * isAuthenticated and setToken use the database handed to setDatabase and return false or do
 * nothing until it has been set, while readCredentials and saveCredentials take the database as an
 * argument.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import com.rallavik.messenger.cache.AuthGate
import com.rallavik.messenger.utils.TaskQueue
import com.orhanobut.logger.Logger
import net.sqlcipher.SQLException
import net.sqlcipher.database.SQLiteDatabase

class AuthStorage(queue: TaskQueue) : ServiceMarker, AuthGate {

    /**
     * Last pair read by readCredentials; it is assigned only when a read finds a row, so it starts
     * as null.
     */
    private var cachedCredentials: Array<String>? = null
    private var database: SQLiteDatabase? = null


    fun setDatabase(db: SQLiteDatabase) {
        this.database = db
    }

    override fun onUpgrade(db: SQLiteDatabase, version: Int) {

    }

    /**
     * Returns true only when a database has been set and readCredentials yields a non-empty array,
     * which, once assigned, always holds two entries.
     */
    override fun isAuthenticated(): Boolean {

        if (database != null) {
            val cred = readCredentials(database!!)

            if (cred == null || cred.isEmpty()) {
                return false
            }

            return true
        }

        return false
    }

    override fun onCreate(db: SQLiteDatabase) {
        // CHECK (id = 0) limits the table to a single row, which is why every update matches "id =
        // ?" with "0".
        val table = "CREATE TABLE IF NOT EXISTS $tableName (" +
                "id INTEGER PRIMARY KEY CHECK (id = 0),"+
                "${Columns.loginColumn} TEXT," +
                "${Columns.passwordColumn} TEXT);"
        DatabaseHelper.executeSql(db, table)
    }

    fun readCredentials(db: SQLiteDatabase): Array<String>? {

        val query = db.query(tableName, arrayOf(Columns.loginColumn, Columns.passwordColumn), null, null, null, null, null)

        if (query.moveToFirst()) {
            cachedCredentials = arrayOf(query.getString(0), query.getString(1))
        }
        query.close()

        return cachedCredentials
    }

    private object Columns {
        val loginColumn = "babbecdbafbec"
        val passwordColumn = "adfdfbbbc"
    }

    fun saveCredentials(db: SQLiteDatabase, login: String, password: String) {

        Logger.d("Database read only : " + db.isReadOnly)

        val values = ContentValues()
        values.put("id", 0)
        values.put(Columns.loginColumn, login)
        values.put(Columns.passwordColumn, password)

        // The update runs first, and 0 affected rows means no row exists yet, so the insert
        // follows; an SQLException from the insert is printed and not rethrown.
        val updated = db.update(tableName, values, "id = ?", arrayOf("0"))

        Logger.d("updated :" + updated)

        if (updated == 0) {
            try {
                db.insertOrThrow(tableName, null, values)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Changes only the password column of row 0: with no row stored nothing is written, and with
     * no database set the call does nothing.
     */
    override fun setToken(password: String) {
        if (database != null) {
            val values = ContentValues()
            values.put(Columns.passwordColumn, password)
            database!!.update(tableName, values, "id = ?", arrayOf("0"))
        }
    }

    companion object {
        private var tableName = "RhYmxldXNlcn"
    }
}
