package com.rallavik.messenger.database

import android.content.ContentValues
import android.database.Cursor
import com.rallavik.messenger.cache.VoipCallRegistry
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.voip.presenter.CallInfo
import com.rallavik.messenger.xmpp.JidRallavik
import net.sqlcipher.database.SQLiteDatabase

/**
 * Registry for voice and video call rows: update only updates, store adds or updates, and
 * markDeleted marks rows as deleted.
 */
class CallRepository(queue: TaskQueue) : ServiceMarker, VoipCallRegistry {

    private var database: SQLiteDatabase? = null

    /**
     * Create call table.
     * @param db Sqlite database manager.
     */
    fun createSchema(db: SQLiteDatabase) {
        createTable(db)
    }

    /**
     * set database connection.
     * @param db Sqlite database manager.
     */
    fun setDatabase(db: SQLiteDatabase) {
        this.database = db
    }

    fun migrate(db: SQLiteDatabase, version: Int) {
        // Each step runs once per version during an upgrade. CREATE TABLE IF NOT EXISTS makes it
        // harmless to repeat the create at 147 and 153.
        if (version == 147) {
            createTable(db)
        } else if (version == 148) {
            // A table created by createTable already has timeCall, and ADD COLUMN fails on an
            // existing column, so the column list is checked first.
            if (!hasTimeColumn(db)) {
                val sql = "ALTER TABLE $tableCall ADD COLUMN ${CallFields.timeCall} TEXT;"
                db.execSQL(sql)
            }
        } else if (version == 153) {
            createTable(db)
        }
    }

    private fun createTable(database: SQLiteDatabase) {
        val sql = "CREATE TABLE IF NOT EXISTS $tableCall (" +
                "${CallFields.localId}  INTEGER PRIMARY KEY AUTOINCREMENT," +
                "${CallFields.dialogId} TEXT," +
                "${CallFields.jid} TEXT," +
                "${CallFields.statusCall} INTEGER," +
                "${CallFields.typeCall} TEXT," +
                "${CallFields.dateCall} TEXT," +
                "${CallFields.timeCall} TEXT," +
                "${CallFields.callId} TEXT" + ");"
        ChatDatabase.execSql(database, sql)
    }

    private fun hasTimeColumn(database: SQLiteDatabase) : Boolean {
        // Returns one row per column, with the column name in the "name" field.
        val cursor = database.rawQuery("PRAGMA table_info($tableCall)", null)
        try {
            val columnIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) {
                if (cursor.getString(columnIndex) == CallFields.timeCall) {
                    return true
                }
            }
            return false
        } finally {
            cursor.close()
        }
    }
    /**
     * Updates type, status and time of a stored call.
     * @param call [CallInfo] to update in database.
     */
    override fun update(call: CallInfo) {
        val values = ContentValues()
        values.put(CallFields.typeCall, call.typeCall)
        values.put(CallFields.statusCall, call.status)
        values.put(CallFields.timeCall, call.timeCall)

        val whereClause = CallFields.callId + " = ? AND " + CallFields.jid + " = ?"
        val whereArgs = arrayOf(call.callId, call.jid.bareJidString)

        // This does nothing until setDatabase has run. Rows are matched on both callId and bare
        // jid, so a stored call under another jid is left unchanged.
        database?.update(tableCall, values, whereClause, whereArgs)
    }

    /**
     * Adds the call, or updates it when it is already stored.
     * @param call [CallInfo] to store in database.
     */
    override fun store(call: CallInfo) {

        // The stored check and the insert use this handle, while update uses the field set through
        // setDatabase.
        val database = ChatDatabase.instance.openWritableDatabase()

        // The check matches on callId alone. If a row has this callId but another jid, the update
        // in update touches nothing and no new row is inserted.
        if (isCallStored(database, call.callId)) {
            update(call)
        } else {
            val values = ContentValues()
            values.put(CallFields.dialogId, call.dialogId)
            values.put(CallFields.jid, call.jid.bareJidString)
            values.put(CallFields.statusCall, call.status)
            values.put(CallFields.typeCall, call.typeCall)
            values.put(CallFields.dateCall, call.dateCall)
            values.put(CallFields.callId, call.callId)
            values.put(CallFields.timeCall, call.timeCall)

            database.insert(tableCall, null, values)
        }
    }

    fun isCallStored(db: SQLiteDatabase, callId: String): Boolean {
        val cursor =
            db.rawQuery("Select * from $tableCall where ${CallFields.callId} = ?", arrayOf(callId))

        val hasCall = cursor.count > 0
        cursor.close()
        return hasCall
    }

    /**
     * Gets all voice and video calls.
     * @return [ArrayList] with the calls, newest first.
     */
    override fun getCalls(): ArrayList<CallInfo> {
        val list = ArrayList<CallInfo>()

        // Rows marked DELETED by markDeleted drop out here because their type is no longer voice or
        // video. dateCall is TEXT, so DESC sorts it as text.
        val cursor = database?.rawQuery(
            "SELECT * FROM $tableCall WHERE " +
                    "${CallFields.typeCall} IN('voice','video')" +
                    " order by ${CallFields.dateCall} DESC", null
        )

        cursor?.use {
            while (it.moveToNext()) {
                list.add(readCall(it))
            }
        }
        return list
    }

    /**
     * Delete all call data.
     */
    override fun clear() {
        // Only voice and video rows are removed. Rows already marked DELETED stay.
        ChatDatabase.instance.getWritableDatabase(ChatDatabase.databasePassword)
            .execSQL("delete from $tableCall where ${CallFields.typeCall} = 'voice' " +
                    "or ${CallFields.typeCall} = 'video'")
    }

    override fun lookup(id: String, function: (CallInfo?) -> Unit) {
        val cursor = ChatDatabase.instance.getWritableDatabase(ChatDatabase.databasePassword)
            .rawQuery(" Select * from $tableCall where ${CallFields.callId} = ?", arrayOf(id))

        // If several rows share the id, the first returned row is used. The callback runs on this
        // thread and gets null when nothing matches.
        val callInfo = cursor?.use {
            if (it.moveToFirst()) {
                readCall(it)
            } else {
                null
            }
        }
        function(callInfo)
    }

    /**
     * Marks the given calls as deleted.
     */
    override fun markDeleted(calls: ArrayList<CallInfo>) {
        val database = ChatDatabase.instance
            .getWritableDatabase(ChatDatabase.databasePassword)

        var inValues = ""
        // acc and the placeholders stay the same length. For three calls this gives "?,?,?" and
        // three callIds.
        val acc = Array(calls.size) { "" }

        for ((idx, call) in calls.withIndex()) {
            inValues += "?,"
            acc[idx] = call.callId
        }

        // calls must not be empty. With no entries inValues is "", and substring(0, -1) throws.
        inValues = inValues.substring(0, inValues.length - 1)

        val values = ContentValues().also {
            it.put(CallFields.typeCall, "DELETED")
            it.put(CallFields.statusCall, "DELETED")
        }

        database.update(tableCall, values, "${CallFields.callId} IN ($inValues)", acc)
    }

    private fun readCall(cursor: Cursor): CallInfo {
        // A NULL text column becomes "" so CallInfo always gets non-null strings.
        return CallInfo(
            cursor.getString(cursor.getColumnIndexOrThrow(CallFields.dialogId)) ?: "",
            JidRallavik(cursor.getString(cursor.getColumnIndexOrThrow(CallFields.jid)) ?: ""),
            cursor.getInt(cursor.getColumnIndexOrThrow(CallFields.statusCall)),
            cursor.getString(cursor.getColumnIndexOrThrow(CallFields.typeCall)) ?: "",
            cursor.getString(cursor.getColumnIndexOrThrow(CallFields.dateCall)) ?: "",
            cursor.getString(cursor.getColumnIndexOrThrow(CallFields.timeCall)) ?: "",
            cursor.getString(cursor.getColumnIndexOrThrow(CallFields.callId)) ?: ""
        )
    }

    companion object {
        private const val tableCall = "call"
    }

}

private object CallFields {
    const val localId = "localId"
    const val dialogId = "dialogId"
    const val jid = "jid"
    const val statusCall = "statusCall"
    const val typeCall = "typeCall"
    const val dateCall = "dateCall"
    const val timeCall = "timeCall"
    const val callId = "callId"
}
