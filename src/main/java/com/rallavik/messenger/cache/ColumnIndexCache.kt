/*
 * Stores, per column name, the index the first cursor reported, in an ArrayMap that is not
 * synchronised.
 */
package com.rallavik.messenger.cache

import android.util.ArrayMap
import net.sqlcipher.Cursor

/**
 * Caches cursor column indices by column name
 */
class ColumnIndexCache {

    private val indices = ArrayMap<String, Int>()

    fun getColumnIndex(cursor: Cursor, columnName: String): Int {
        // The first result is kept until clear, including -1 for an absent column, so every cursor
        // passed in must have the same column layout.
        if (!indices.containsKey(columnName)) {
            indices[columnName] = cursor.getColumnIndex(columnName)
        }
        return indices[columnName] ?: -1
    }

    fun clear() {
        indices.clear()
    }

}
