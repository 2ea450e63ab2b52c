// Replacement for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens the named database
// through Android's SQLiteOpenHelper, runs the hook around opening and hands the app's
// onCreate/onUpgrade a net.sqlcipher SQLiteDatabase. The password is taken and not used.
package net.sqlcipher.database

import android.content.Context

abstract class SQLiteOpenHelper @JvmOverloads constructor(
    context: Context?,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    private val hook: SQLiteDatabaseHook? = null
) {
    private var opened: SQLiteDatabase? = null

    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onConfigure(db: android.database.sqlite.SQLiteDatabase) {
            hook?.preKey(wrap(db))
        }
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(wrap(db))
        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(wrap(db), oldVersion, newVersion)
        override fun onOpen(db: android.database.sqlite.SQLiteDatabase) {
            hook?.postKey(wrap(db))
            this@SQLiteOpenHelper.onOpen(wrap(db))
        }
    }

    private fun wrap(db: android.database.sqlite.SQLiteDatabase): SQLiteDatabase =
        opened?.takeIf { it.db === db } ?: SQLiteDatabase(db).also { opened = it }

    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    open fun onOpen(db: SQLiteDatabase?) {}

    @Synchronized
    fun getWritableDatabase(password: String?): SQLiteDatabase = wrap(helper.writableDatabase)
    @Synchronized
    fun getWritableDatabase(password: CharArray?): SQLiteDatabase = wrap(helper.writableDatabase)
    @Synchronized
    fun getReadableDatabase(password: String?): SQLiteDatabase = wrap(helper.readableDatabase)
    @Synchronized
    fun getReadableDatabase(password: CharArray?): SQLiteDatabase = wrap(helper.readableDatabase)
    @Synchronized
    fun close() = helper.close()
}
