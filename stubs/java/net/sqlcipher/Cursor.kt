// Replacement for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library cannot load on the
// JVM): the cursor type of the net.sqlcipher replacement, an Android cursor under SQLCipher's name.
package net.sqlcipher

interface Cursor : android.database.Cursor

internal class CursorImpl(cursor: android.database.Cursor) : android.database.CursorWrapper(cursor), Cursor
