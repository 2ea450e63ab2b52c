// Replacement for SQLCipher's net.sqlcipher.SQLException: Android's SQLite errors under SQLCipher's name.
package net.sqlcipher

typealias SQLException = android.database.SQLException
