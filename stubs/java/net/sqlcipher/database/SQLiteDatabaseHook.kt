// Replacement for SQLCipher's open hook: called before and after the key is set.
package net.sqlcipher.database

interface SQLiteDatabaseHook {
    fun preKey(database: SQLiteDatabase?)
    fun postKey(database: SQLiteDatabase?)
}
