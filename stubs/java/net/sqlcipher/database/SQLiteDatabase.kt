// Replacement for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library is
// built for Android's libc and cannot load on the JVM, so this hands each called member on to
// Android's own SQLite; the key the app passes is taken but the file is not encrypted.
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.Cursor
import net.sqlcipher.CursorImpl

class SQLiteDatabase(val db: android.database.sqlite.SQLiteDatabase) {

    interface CursorFactory

    fun execSQL(sql: String) = db.execSQL(sql)
    fun execSQL(sql: String, bindArgs: Array<out Any?>) = db.execSQL(sql, bindArgs)
    /** SQLCipher runs statements that return rows (PRAGMA cipher_migrate) through this one. */
    fun rawExecSQL(sql: String) = db.rawQuery(sql, null).use { it.moveToFirst() }
    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor =
        CursorImpl(db.rawQuery(sql, selectionArgs as Array<String?>?))

    fun query(table: String, columns: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?,
              groupBy: String?, having: String?, orderBy: String?): Cursor =
        CursorImpl(db.query(table, columns as Array<String>?, selection, selectionArgs as Array<String>?, groupBy, having, orderBy))
    fun query(table: String, columns: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?,
              groupBy: String?, having: String?, orderBy: String?, limit: String?): Cursor =
        CursorImpl(db.query(table, columns as Array<String>?, selection, selectionArgs as Array<String>?, groupBy, having, orderBy, limit))
    fun query(distinct: Boolean, table: String, columns: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?,
              groupBy: String?, having: String?, orderBy: String?, limit: String?): Cursor =
        CursorImpl(db.query(distinct, table, columns as Array<String>?, selection, selectionArgs as Array<String>?, groupBy, having, orderBy, limit))

    fun insert(table: String, nullColumnHack: String?, values: ContentValues?): Long = db.insert(table, nullColumnHack, values)
    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues?): Long =
        db.insertOrThrow(table, nullColumnHack, values)
    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues?, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)
    fun replace(table: String, nullColumnHack: String?, values: ContentValues?): Long = db.replace(table, nullColumnHack, values)
    fun update(table: String, values: ContentValues?, whereClause: String?, whereArgs: Array<out String?>?): Int =
        db.update(table, values, whereClause, whereArgs as Array<String>?)
    fun updateWithOnConflict(table: String, values: ContentValues?, whereClause: String?, whereArgs: Array<out String?>?, conflictAlgorithm: Int): Int =
        db.updateWithOnConflict(table, values, whereClause, whereArgs as Array<String>?, conflictAlgorithm)
    fun delete(table: String, whereClause: String?, whereArgs: Array<out String?>?): Int = db.delete(table, whereClause, whereArgs as Array<String>?)

    fun beginTransaction() = db.beginTransaction()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()
    fun inTransaction(): Boolean = db.inTransaction()
    val isReadOnly: Boolean get() = db.isReadOnly
    fun isOpen(): Boolean = db.isOpen
    fun close() = db.close()
    fun getVersion(): Int = db.version
    fun setVersion(version: Int) { db.version = version }
    /** SQLCipher re-encrypts the file under the new key; this file is not encrypted, so nothing changes. */
    fun changePassword(password: String) {}

    companion object {
        const val CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE
        const val CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        const val CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE

        /** SQLCipher loads its native library here; Android's SQLite needs nothing loaded. */
        @JvmStatic
        fun loadLibs(context: Context?) {}
    }
}
