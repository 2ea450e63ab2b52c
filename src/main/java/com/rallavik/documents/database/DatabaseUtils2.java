/*
 * Drops a table by name from a SQLCipher database if it exists.
 */
package com.rallavik.documents.database;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils2 {

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
