// Replacement for SQLCipher's net.sqlcipher.DatabaseUtils: the called member, on Android's SQLite.
package net.sqlcipher

import net.sqlcipher.database.SQLiteDatabase

object DatabaseUtils {
    @JvmStatic
    fun longForQuery(db: SQLiteDatabase?, query: String, selectionArgs: Array<String>?): Long =
        android.database.DatabaseUtils.longForQuery(db!!.db, query, selectionArgs)
}
