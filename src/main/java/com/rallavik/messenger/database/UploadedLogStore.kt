/*
 * Records uploaded log files as rows of update time and filename, and lists them back in ascending
 * time order. The table is created by createTable, or by upgradeSchema at version 30. insertLog
 * writes through the password-opened writable database, while loadLogs reads through getDatabase
 * and turns each row into a DisplayText that holds only the filename.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.database.Cursor
import com.rallavik.messenger.utils.DisplayText
import com.rallavik.messenger.utils.TaskQueue
import net.sqlcipher.database.SQLiteDatabase

class UploadedLogStore( queue: TaskQueue): ServiceMarker {

    companion object {

        private var tableName = "uploaded_logs"

    }

    private object Columns {

        val localIdColumn = "localId"
        val updateTimeColumn = "updateTime"
        val filenameColumn = "filename"
    }

    private val columns = arrayOf( Columns.updateTimeColumn, Columns.filenameColumn )

    fun loadLogs(): ArrayList<DisplayText> {
        val arrayList = arrayListOf<DisplayText>()

        val database = DatabaseHelper.instance().getDatabase()

        // updateTime is a text column, so the order is lexicographic, for example "9" sorts after
        // "10"; it is chronological only when the stored times share a fixed-width format.
        val order = Columns.updateTimeColumn + " ASC"

        val cursor = database.query( tableName, columns, null, null, null, null, order )

        // On an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst()

        while ( !cursor.isAfterLast ) {
            val log = readLog(cursor)
            arrayList.add( log )

            cursor.moveToNext()
        }

        cursor.close()

        return arrayList
    }

    fun createTable( db: SQLiteDatabase) {
        val createStatement = "CREATE TABLE IF NOT EXISTS $tableName (${Columns.localIdColumn}  integer primary key autoincrement," +
                "${Columns.updateTimeColumn} text," +
                "${Columns.filenameColumn} TEXT);"
        db.execSQL(createStatement)
    }

    fun upgradeSchema(db: SQLiteDatabase, targetVersion: Int) {
        // Only the step to version 30 creates the table and other versions change nothing; IF NOT
        // EXISTS makes a repeated call harmless.
        when (targetVersion) {
            30 -> {
                createTable(db)
            }
        }
    }

    fun insertLog(time: String, name: String) {
        val database = DatabaseHelper.instance().getWritableDatabase( DatabaseHelper.password() )

        val values = ContentValues()

        values.put( Columns.updateTimeColumn, time )
        values.put( Columns.filenameColumn, name )

        database.insert( tableName, null,  values)
    }

    private fun readLog( cursor: Cursor ): DisplayText {
        val log = DisplayText()

        val filename = cursor.getString(cursor.getColumnIndexOrThrow(Columns.filenameColumn))

        log.text = filename
        return log
    }

    fun downgradeSchema(db: SQLiteDatabase) {

    }

}
