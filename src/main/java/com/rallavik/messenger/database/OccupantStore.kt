/*
 * Keeps dialog participants in an occupants table and serves them through the view_occupants view,
 * enriched with nickname and display name. openDatabase must be called first, because it stores
 * the handle that most methods reach through a null-safe call. Before that, inserts, updates and
 * deletes do nothing, containsParticipant reports false and getParticipants hands back an empty
 * list. Most lookups, updates and deletes match a row on the pair of dialog id and bare jid
 * string. Reads go through readParticipant, which turns a view row into a Participant with empty
 * strings in place of NULL text.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.database.Cursor
import com.rallavik.messenger.cache.ParticipantRepository
import com.rallavik.messenger.chat.model.Participant
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.JidRallavik
import com.orhanobut.logger.Logger
import net.sqlcipher.database.SQLiteDatabase

class OccupantStore( queue: TaskQueue): ServiceMarker, ParticipantRepository {

    override fun clearAll() {}

    object Tables {

        const val participants = "occupants"

    }

    object Columns {

        const val dialogId = "id"
        const val jid = "jid"
        const val role = "role"
        const val nickname = "nickname"
        const val fullname = "fullname"
        const val localId = "localId"

    }

    // participants joined with their nickname and the display name from contacts or jid info
    private fun createOccupantsView(database: SQLiteDatabase) {

        // CREATE VIEW below has no IF NOT EXISTS, so the old view must be dropped first;
        // openDatabase calls this on every open, and the view then always matches this SQL.
        database.execSQL("DROP VIEW IF EXISTS view_occupants")
        // Example: with firstName Ana and lastName Berg, fullname is "Ana Berg", unless
        // use_dissuasion is 1, in which case the alias wins even though a contact exists. If
        // lastName is NULL, the || concatenation yields NULL, which readParticipant reads as "".
        // The LEFT JOINs keep occupants that have no contact or jid_info row, giving them a NULL
        // nickname.
        val sql = "CREATE VIEW view_occupants AS\n" +
                "SELECT  o.*," +
                "i.${Columns.nickname}," +
                "\nCASE \nWHEN i.use_dissuasion IS 1\nTHEN i.dissuasion_alias\n" +
                "WHEN\n c.firstName is not null\nTHEN c.firstName ||' '|| c.lastName\nELSE '' END as fullname\n" +
                "FROM ${Tables.participants} o   \n" +
                "LEFT JOIN contacts c on o.jid = c.jid\n" +
                "LEFT JOIN jid_info i on o.jid = i.jid"
        DatabaseHelper.executeSql(database,sql )

    }

    private fun ensureSchema(database: SQLiteDatabase) {
    }

    private var database: SQLiteDatabase? = null

    fun createTables(db: SQLiteDatabase) {
        // There is no IF NOT EXISTS here, so this throws if the table already exists; there is
        // also no uniqueness constraint on dialog id and jid, so only the check in
        // onParticipantLoaded keeps duplicates out.
        val createParticipants = "CREATE TABLE ${Tables.participants} (${Columns.localId} integer primary key autoincrement," +
                "${Columns.dialogId} text," +
                "${Columns.jid} TEXT," +
                "${Columns.role} INTEGER)"

        db.execSQL(createParticipants)

        createOccupantsView(db)

        ensureSchema(db)
    }

    fun openDatabase(db: SQLiteDatabase) {
        database = db
        createOccupantsView( db )
    }

    fun upgradeSchema(db: SQLiteDatabase, j: Int) {
    }

    fun containsParticipant(participant: Participant ) : Boolean {
        val selectParticipants = "Select * from ${Tables.participants}  where ${Columns.dialogId} = ? AND ${Columns.jid} =?"

        val cursor = database?.rawQuery(selectParticipants, arrayOf(participant.dialogId, participant.jid.getBareJidString())) ?: return false

        return cursor.use {
            it.count > 0
        }
    }

    override fun onParticipantLoaded(participant : Participant) {

        // Check-then-insert keeps one row per dialog and jid as long as writes for the same
        // participant do not interleave; an already stored participant is left untouched, so a
        // changed role must go through updateRole.
        if ( !containsParticipant( participant )) {
            val values = ContentValues()

            values.put(Columns.dialogId, participant.dialogId)
            values.put(Columns.jid, participant.jid.getBareJidString())
            values.put(Columns.role, participant.role)

            database?.insert(Tables.participants, null, values)
        }
    }

    override fun updateRole(participant: Participant) {
        val values = ContentValues()

        values.put(Columns.jid,  participant.jid.getBareJidString())
        values.put(Columns.role, participant.role)

        val args = arrayOf( participant.dialogId,  participant.jid.getBareJidString())

        val updateParticipant = "${Columns.dialogId} = ? AND ${Columns.jid} = ?"
        // result is the number of changed rows, or null when no database is open; 0 means the
        // participant is not stored, and nothing is inserted in that case.
        val result = database?.update( Tables.participants, values, updateParticipant, args)

        Logger.i( "updated participant: ${participant.jid.getBareJidString()} rows : $result")

    }

    /**
     * Removes the row for this dialog and jid outright; a later onParticipantLoaded would insert
     * it afresh.
     */
    override fun markChanged(participant: Participant) {
        val args = arrayOf( participant.dialogId,  participant.jid.getBareJidString())

        val whereClause = "${Columns.dialogId} = ? AND ${Columns.jid} = ?"
        database?.delete(Tables.participants, whereClause, args)
    }

    fun deleteDialogParticipants(dialogId: String) {

        val args = arrayOf( dialogId )

        val whereClause = "${Columns.dialogId} = ?"

        database?.delete(Tables.participants, whereClause, args)
    }

    override fun getParticipant(dialogId: String, jid: JidRallavik, function: (Participant?) -> Unit) {

        // Unlike the other methods, this opens the database through DatabaseHelper, so it works
        // even before openDatabase; the callback runs synchronously before the method returns.
        val db = DatabaseHelper.instance().getWritableDatabase( DatabaseHelper.password() )

        val cursor = db.query("view_occupants", null, "${Columns.dialogId}= ? AND ${Columns.jid}= ?" , arrayOf( dialogId,  jid.getBareJidString()), null, null, null)

        cursor.use {
            if(it.moveToFirst()) {
                function(readParticipant(it))
            } else {
                function(null)
            }
        }
    }

    override fun getParticipants(dialogId: String, function: (ArrayList<Participant>) -> Unit) {

        val arraylist = ArrayList<Participant>()

        val select  = "SELECT * FROM view_occupants where ${Columns.dialogId} = ? order by ${Columns.nickname} COLLATE NOCASE asc;"

        val cursor = database?.rawQuery(select, arrayOf(dialogId))
        cursor?.use {
            while (it.moveToNext()) {

                val participant = readParticipant(it)

                // If contacts or jid_info hold several rows for one jid, the view repeats that
                // occupant; only the first in nickname order is kept, and the linear scan makes
                // this quadratic in the number of rows.
                val containsJid = arraylist.any {old ->
                    old.jid == participant.jid
                }

                if (!containsJid) {
                    arraylist.add(participant)
                }
            }
        }

        function(arraylist)
    }

    /**
     * Sets role to 2 for the given dialog and jid; if the participant has no row, nothing changes
     * and nothing is inserted.
     */
    override fun loadParticipants(rallavikChat: RallavikChat, participantJid: JidRallavik) {

        Logger.i("convert to Admin: ${participantJid.getBareJidString()}")

        val values = ContentValues()

        values.put(Columns.role, 2)

        val whereClause = "${Columns.dialogId} = ? AND ${Columns.jid} = ?"
        val whereArgs = arrayOf( rallavikChat.id,   participantJid.getBareJidString())

        database?.update( Tables.participants, values, whereClause, whereArgs)
    }

    override fun removeParticipant(id : String, jid : JidRallavik) {

        val values = ContentValues()

        // Sets role to 1 rather than deleting the row, so the participant still appears in
        // getParticipants.
        values.put(Columns.role, 1)

        val whereClause = "${Columns.dialogId} = ? AND ${Columns.jid} = ?"
        val whereArgs = arrayOf( id,   jid.getBareJidString())

        database?.update( Tables.participants, values, whereClause, whereArgs)
    }

    private fun readParticipant(cursor: Cursor): Participant {

        val dialogId = cursor.getString(cursor.getColumnIndexOrThrow(Columns.dialogId))

        // A NULL jid is read as "" so that JidRallavik is never built from null.
        val jidString = cursor.getString(cursor.getColumnIndexOrThrow(Columns.jid)) ?: ""

        val role = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.role))

        // nickname comes from jid_info and fullname from the view's CASE; both can be NULL through
        // the LEFT JOINs and are mapped to "".
        val nickname = cursor.getString(cursor.getColumnIndexOrThrow(Columns.nickname))
        val fullname = cursor.getString(cursor.getColumnIndexOrThrow(Columns.fullname)) ?: ""

        val jid = JidRallavik( jidString )
        return Participant( dialogId, jid, nickname ?: "", fullname,  role)
    }
}
