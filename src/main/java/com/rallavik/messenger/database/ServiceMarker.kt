package com.rallavik.messenger.database

import net.sqlcipher.database.SQLiteDatabase

/**
 * A store of ChatDatabase: it creates its tables and takes each upgrade step (version by version).
 */
interface ServiceMarker {
    fun onCreate(db: SQLiteDatabase) {}
    fun onUpgrade(db: SQLiteDatabase, version: Int) {}
}
