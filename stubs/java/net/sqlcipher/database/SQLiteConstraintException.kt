// Replacement for SQLCipher's constraint error: Android's SQLite one under SQLCipher's name.
package net.sqlcipher.database

typealias SQLiteConstraintException = android.database.sqlite.SQLiteConstraintException
