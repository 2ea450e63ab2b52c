/*
 * Stores per-contact settings in the encrypted jid_info table, one row per jid, and keeps two
 * triggers on the contacts table that reset notifications_privacy for a jid when its contact row
 * is inserted or deleted. Most getters and setters fetch a writable handle from ChatDatabase on
 * each call and run synchronously, inserting a row when exists finds none and updating it
 * otherwise. setChatState and setChatFlag instead go through upsertJid, which runs on the
 * TaskQueue against the handle saved by createSchema, so createSchema must run before those writes
 * can land. upgrade(db, i) rebuilds the table for specific schema versions, copying known columns
 * and replacing nulls with defaults.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.database.Cursor
import com.rallavik.messenger.cache.ChatSettingsStore
import com.rallavik.messenger.cache.ColumnIndexCache
import com.rallavik.messenger.cache.settings.JidPreferences
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.contacts.ContactModel
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.JidRallavik
import com.orhanobut.logger.Logger
import net.sqlcipher.database.SQLiteDatabase

class JidInfoDatabase constructor(private val queue: TaskQueue) : ServiceMarker,
    ChatSettingsStore {
    /**
     * Assigned only in createSchema and read only by the queued task in upsertJid; while it is
     * null that task writes nothing. upgrade(db) does not set it.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Dropping first replaces any older definition under the same name, which "if not exists"
     * alone would keep. After each insert into contacts, the matching jid_info row gets
     * notifications_privacy 0; a jid without a jid_info row is unaffected. SQLite refuses to
     * create the trigger if the contacts table does not exist yet.
     */
    private fun createDialogNotificationTrigger(database: SQLiteDatabase) {
        database.execSQL("DROP trigger IF EXISTS update_dialog_notification")
        database.execSQL(
            "create trigger if not exists update_dialog_notification after insert on contacts\n" +
                    "begin\n" +
                    " update jid_info set notifications_privacy = 0 where jid = new.jid;\n" +
                    " end"
        )
    }

    /**
     * Does not create jid_info; it stores the handle for upsertJid and recreates the triggers, so
     * the table itself comes from upgrade(db).
     */
    fun createSchema(db: SQLiteDatabase) {
        database = db
        createPhotoTrigger(db)
        createResetPrivacyTrigger(db)
        createDialogNotificationTrigger(db)
    }

    /**
     * Touches an existing row only; for a jid with no row the update changes nothing and no row is
     * inserted.
     */
    fun resetDissuasion(contactJid: String) {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val values = ContentValues()
        values.put("use_dissuasion", false)
        database.update("jid_info", values, "jid = ?", arrayOf(contactJid))
    }

    /**
     * Reads the ringtone column, the one setChatTitle writes, and returns "" when the jid has no
     * row.
     */
    override fun getChatKey(contactJid: String): String {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: Cursor = database.query(
            "jid_info",
            arrayOf("ringtone"),
            "jid= ?",
            arrayOf(contactJid),
            null,
            null,
            null
        )
        var result = ""
        if (cursor.moveToFirst())
        {
            result = cursor.getString(cursor.getColumnIndex("ringtone"))
        }
        cursor.close()
        return result
    }

    /**
     * jid is UNIQUE in createTable, so the count is 0 or 1.
     */
    fun exists(jid: String):Boolean
    {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: Cursor = database.rawQuery("select jid from jid_info where jid = ?", arrayOf(jid))
        val result = cursor.count > 0
        cursor.close()
        return result
    }



    /**
     * On an empty result moveToFirst leaves the cursor after the last row, the loop is skipped and
     * "" is returned; otherwise the loop keeps the last value seen, which with a UNIQUE jid is the
     * single row.
     */
    fun getAccessCode(jid:String):String
    {
        val dataBase = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: net.sqlcipher.Cursor = dataBase.rawQuery(" SELECT access_code FROM jid_info WHERE jid = ?"
            , arrayOf(jid)
        );
        val cIndexCache = ColumnIndexCache()
        var code = ""
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            code = cursor.getString(cIndexCache.getColumnIndex(cursor, "access_code"))
            cursor.moveToNext()
        }
        cursor.close()
        return code
    }

    fun getInfoIShare(jid: String):Int
    {
        val dataBase = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: net.sqlcipher.Cursor = dataBase.rawQuery(" SELECT info_i_share FROM jid_info WHERE jid = ?"
            , arrayOf(jid)
        );
        val cIndexCache = ColumnIndexCache()
        var code = 0
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // The value is read as text and parsed; the column is INTEGER with default 0, so a row
            // created without this field yields "0" and then 0.
            code = cursor.getString(cIndexCache.getColumnIndex(cursor, "info_i_share")).toInt()
            cursor.moveToNext()
        }
        cursor.close()
        return code
    }

    /**
     * Creates jid_info if it is missing, then the same triggers as createSchema, but leaves the
     * stored handle untouched.
     */
    fun upgrade(db: SQLiteDatabase) {
        this.createTable(db)
        this.createPhotoTrigger(db)
        this.createResetPrivacyTrigger(db)
        this.createDialogNotificationTrigger(db)
    }

    /**
     * Writes the channel column, which getChatTitle reads; update only, so a jid without a row
     * still has none afterwards.
     */
    override fun setChatKey(contactJid: String, channel: String) {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val values = ContentValues()
        values.put("channel", channel)
        database.update("jid_info", values, "jid = ?", arrayOf(contactJid))
    }

    /**
     * Removes any update_photo trigger and creates no replacement.
     */
    private fun createPhotoTrigger(database: SQLiteDatabase) {
        database.execSQL("DROP trigger IF EXISTS update_photo")
    }

    /**
     * Stores ringtonePath in ringtone, which getChatKey and getChatRecord read; update only.
     */
    override fun setChatTitle(contactJid: String, ringtonePath: String) {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val values = ContentValues()
        values.put("ringtone", ringtonePath)
        database.update("jid_info", values, "jid = ?", arrayOf(contactJid))
    }

    /**
     * exists and the insert or update run as separate statements, each with its own handle lookup.
     * A newly inserted row gets the createTable defaults for every other column.
     */
    fun setAccessCode(jid:String, accessCode:String)
    {
        if(!this.exists(jid))
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("jid",jid)
            values.put("access_code",accessCode)
            database.insert("jid_info",null, values)
        }
        else
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("access_code",accessCode)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
        }
    }

    /**
     * Each listed version runs the same rebuild: rename the table, create a fresh one, copy rows
     * across, drop the copy. i matches at most one branch and any other value leaves the table as
     * it is; for example i = 137 runs exactly one rebuild.
     */
    fun upgrade(db: SQLiteDatabase, i: Int) {
        if (i == 112) {
            // Clears a temp table left by an earlier run so the rename below cannot collide with
            // it.
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
            db.execSQL("ALTER TABLE jid_info RENAME TO temp_jid_info")
            this.createTable(db)
            // This copy names no access_code, so every row takes the default ''. Columns not named
            // here (nickname, status, channel, the dissuasion fields, the share flags, in_roster)
            // also take defaults, rows whose jid is null are dropped, and ifnull turns a null
            // muted into 0 and a null ringtone into ''.
            db.execSQL("INSERT INTO jid_info (jid ,muted,use_dissuasion ,notifications_privacy ,photo ,photo_hash ,ringtone ) SELECT jid,ifnull(muted,0),ifnull(use_dissuasion,0) ,ifnull(notifications_privacy,0) ,photo ,ifnull(photo_hash,'') ,ifnull(ringtone,'') FROM temp_jid_info where jid is not null")
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
        }
        if (i == 113) {
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
            db.execSQL("ALTER TABLE jid_info RENAME TO temp_jid_info")
            this.createTable(db)
            // Same copy as version 112 plus access_code, with a null code becoming ''.
            db.execSQL("INSERT INTO jid_info (jid ,muted,use_dissuasion ,access_code ,notifications_privacy ,photo ,photo_hash ,ringtone ) SELECT jid,ifnull(muted,0),ifnull(use_dissuasion,0) ,ifnull(access_code,'') ,ifnull(notifications_privacy,0) ,photo ,ifnull(photo_hash,'') ,ifnull(ringtone,'') FROM temp_jid_info where jid is not null")
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
        }
        if (i == 137) {
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
            db.execSQL("ALTER TABLE jid_info RENAME TO temp_jid_info")
            this.createTable(db)
            db.execSQL("INSERT INTO jid_info (jid ,muted,use_dissuasion ,access_code ,notifications_privacy ,photo ,photo_hash ,ringtone ) SELECT jid,ifnull(muted,0),ifnull(use_dissuasion,0) ,ifnull(access_code,'') ,ifnull(notifications_privacy,0) ,photo ,ifnull(photo_hash,'') ,ifnull(ringtone,'') FROM temp_jid_info where jid is not null")
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
        }
        if (i == 138) {
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
            db.execSQL("ALTER TABLE jid_info RENAME TO temp_jid_info")
            this.createTable(db)
            db.execSQL("INSERT INTO jid_info (jid ,muted,use_dissuasion ,access_code ,notifications_privacy ,photo ,photo_hash ,ringtone ) SELECT jid,ifnull(muted,0),ifnull(use_dissuasion,0) ,ifnull(access_code,'') ,ifnull(notifications_privacy,0) ,photo ,ifnull(photo_hash,'') ,ifnull(ringtone,'') FROM temp_jid_info where jid is not null")
            db.execSQL("DROP TABLE IF EXISTS temp_jid_info")
        }
    }

    /**
     * IF NOT EXISTS makes this a no-op when jid_info already exists, so an older table gains new
     * columns only through the rebuild in upgrade(db, i). The UNIQUE jid is what lets exists and
     * upsertJid treat jid as the row key.
     */
    private fun createTable(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS " +
                    " jid_info \n" +
                    "                (jid TEXT NOT NULL UNIQUE,\n" +
                    "                nickname TEXT default '',\n" +
                    "                status TEXT default '',\n" +
                    "                ringtone TEXT default '',\n" +
                    "                channel TEXT default '',\n" +
                    "                photo BLOB,\n" +
                    "                photo_hash TEXT,\n" +
                    "                muted INTEGER DEFAULT 0,\n" +
                    "                notifications_privacy INTEGER DEFAULT 0,\n" +
                    "                in_roster INTEGER DEFAULT 0,\n" +
                    "                use_dissuasion INTEGER DEFAULT 0,\n" +
                    "                dissuasion_alias TEXT default '',\n" +
                    "                dissuasion_phone TEXT default '',\n" +
                    "                dissuasion_email TEXT default '',\n" +
                    "                dissuasion_photo BLOB,\n" +
                    "                dissuasion_ringtone TEXT default '',\n" +
                    "                info_their_share INTEGER DEFAULT 0,\n" +
                    "                info_i_share INTEGER DEFAULT 0,\n" +
                    "                access_code TEXT default '');"
        )
    }

    /**
     * Reads channel, the column setChatKey writes; "" when the jid has no row.
     */
    override fun getChatTitle(contactJid: String): String {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: Cursor = database.query(
            "jid_info",
            arrayOf("channel"),
            "jid= ?",
            arrayOf(contactJid),
            null,
            null,
            null
        )
        var title = ""
        if(cursor.moveToFirst())
        {
            title = cursor.getString(cursor.getColumnIndex("channel"))
        }
        cursor.close()
        return title
    }

    /**
     * The database write is queued, but rallavikChat changes at once, so getChatFlag called right
     * after can still return the old value.
     */
    override fun setChatState(rallavikChat: RallavikChat, i: Int) {
        val values = ContentValues()
        val jidRallavik=rallavikChat.remoteJid
        // i lands in notifications_privacy, the same column getChatFlag reads and setChatCount
        // writes synchronously.
        values.put("notifications_privacy", i)
        upsertJid(jidRallavik, values)
        rallavikChat.notificationsPrivacy= i
    }

    /**
     * A null photo stores SQL NULL, clearing any earlier photo. The handle is fetched before
     * exists runs and is used for both branches.
     */
    fun setPhoto(jid: String, photo: ByteArray?)
    {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        if(exists(jid)) {
            val values = ContentValues()
            values.put("photo", photo)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
        }
        else
        {
            val values = ContentValues()
            values.put("photo", photo)
            values.put("jid",jid)
            database.insert("jid_info",null,values)
        }
    }

    /**
     * Same insert-or-update pattern as setAccessCode, for the info_i_share column that
     * getInfoIShare reads.
     */
    fun setInfoIShare(jid:String,info:Int)
    {
        if(!exists(jid)) {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("jid",jid)
            values.put("info_i_share",info)
            database.insert("jid_info",null,values)
        }
        else
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("info_i_share",info)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
        }
    }

    /**
     * Runs before a contacts row is deleted and resets notifications_privacy for old.jid; dropped
     * and recreated like the insert trigger.
     */
    private fun createResetPrivacyTrigger(database: SQLiteDatabase) {
        database.execSQL("DROP trigger IF EXISTS reset_notification_privacy")
        database.execSQL(
            "create trigger if not exists reset_notification_privacy before delete on contacts\n" +
                    "begin\n" +
                    " update jid_info set notifications_privacy = 0 where jid = old.jid;\n" +
                    " end"
        )
    }

    /**
     * When no row exists the fallbacks (empty ringtone, not muted, no dissuasion, privacy 0) equal
     * the createTable defaults, so a missing row and a fresh row read the same. Only a stored 1
     * counts as true: muted 1 gives true, while 0 or 2 give false.
     */
    override fun getChatRecord(jid: String): JidPreferences {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: Cursor = database.query(
            "jid_info",
            arrayOf("ringtone", "muted", "notifications_privacy", "use_dissuasion"),
            "jid= ?",
            arrayOf(jid),
            null,
            null,
            null
        )
        var id: String
        var muted:Boolean
        var dissuasion:Boolean
        var privacy:Int
        if(cursor.moveToFirst())
        {
            id = cursor.getString(cursor.getColumnIndex("ringtone"))
            muted = cursor.getInt(cursor.getColumnIndex("muted"))==1
            dissuasion= cursor.getInt(cursor.getColumnIndex("use_dissuasion"))==1
            privacy = cursor.getInt(cursor.getColumnIndex("notifications_privacy"))
        }
        else
        {
            id =""
            muted = false
            dissuasion = false
            privacy = 0
        }
        cursor.close()
        // Argument order is jid, dissuasion, muted, ringtone, privacy, which differs from the
        // order of the queried columns.
        return JidPreferences(jid, dissuasion, muted, id, privacy)
    }

    // Updates the row of the jid on the queue, inserting it when no row was updated.
    private fun upsertJid(jid: JidRallavik, values: ContentValues) {
        // The task reads the database field when it runs on the queue, not when upsertJid is
        // called.
        queue.execute(object : Runnable {
            override fun run() {
                val database = this@JidInfoDatabase.database
                if (database != null) {
                    // The update and the possible insert share one transaction, so no other write
                    // on this handle can slip in between them.
                    database.beginTransaction()
                    var rows =
                        database.update(
                            "jid_info",
                            values,
                            "jid = ?",
                            arrayOf(jid.bareJidString)
                        )
                    // rows is 0 when no row has this bare jid; adding jid to the same values turns
                    // them into a complete insert. Example: setChatFlag on a new contact updates 0
                    // rows, then inserts jid with muted and leaves every other column at its
                    // default.
                    if (rows < 1) {
                        values.put("jid", jid.bareJidString)
                        this@JidInfoDatabase.database?.insert("jid_info", null, values)
                    }
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            }
        })
    }

    /**
     * Writes count into notifications_privacy, the column setChatState also uses, but
     * synchronously and keyed by the given string instead of the chat's bare jid.
     */
    override fun setChatCount(jid: String, count: Int) {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        if(exists(jid)) {
            val values = ContentValues()
            values.put("notifications_privacy", count)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
        }
        else
        {
            val values = ContentValues()
            values.put("notifications_privacy", count)
            values.put("jid",jid)
            database.insert("jid_info",null,values)
        }
    }

    /**
     * Mirror of setInfoIShare for info_their_share; no method in this class reads that column.
     */
    fun setInfoTheirShare(jid:String,info:Int)
    {
        if(!exists(jid)) {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("jid",jid)
            values.put("info_their_share",info)
            database.insert("jid_info",null,values)
        }
        else
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("info_their_share",info)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
        }
    }

    /**
     * Returns 0 when the jid has no row, matching the column default.
     */
    override fun getChatFlag(jid: String): Int {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val cursor: Cursor = database.query(
            "jid_info",
            arrayOf("notifications_privacy"),
            "jid= ?",
            arrayOf(jid),
            null,
            null,
            null
        )
        var i = 0
        if(cursor.moveToFirst()) {
            i = cursor.getInt(cursor.getColumnIndex("notifications_privacy"))
        }

        cursor.close()
        return i
    }

    /**
     * z goes into muted through the queue and rallavikChat.isMuted changes at once, so as with
     * setChatState a read of muted straight after can still see the old value.
     */
    override fun setChatFlag(rallavikChat: RallavikChat, z: Boolean) {
        val values = ContentValues()
        val jidRallavik=rallavikChat.remoteJid
        values.put("muted", z)
        upsertJid(jidRallavik, values)
        rallavikChat.isMuted=z
    }

    /**
     * A null photo stores NULL and clears the existing dissuasion photo, unlike setDissuasion,
     * which leaves it alone.
     */
    fun setDissuasionPhoto(jid:String, photo: ByteArray?)
    {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        if(exists(jid)) {
            val values = ContentValues()
            values.put("dissuasion_photo", photo)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
        }
        else
        {
            val values = ContentValues()
            values.put("dissuasion_photo", photo)
            values.put("jid", jid)
            database.insert("jid_info",null,values)
        }
    }

    /**
     * The flag, alias, phone and email are written on both paths; a null photo leaves
     * dissuasion_photo unchanged on update and NULL on insert.
     */
    fun setDissuasion(use:Boolean, name: String, phone:String, email:String,  photo: ByteArray?,  contactJid: String)
    {
        if(exists(contactJid)) {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("use_dissuasion", use)
            values.put("dissuasion_alias", name)
            values.put("dissuasion_phone", phone)
            values.put("dissuasion_email", email)
            if (photo != null) {
                values.put("dissuasion_photo", photo)
            }
            val rows=database.update("jid_info", values, "jid = ?", arrayOf(contactJid))
            // Logs the update count, which is 0 if the row was deleted between exists and this
            // update.
            Logger.i("rows affected $rows")
        }
        else
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("jid", contactJid)
            values.put("use_dissuasion", use)
            values.put("dissuasion_alias", name)
            values.put("dissuasion_phone", phone)
            values.put("dissuasion_email", email)
            if (photo != null) {
                values.put("dissuasion_photo", photo)
            }
            database.insert("jid_info",null,values)
        }
    }

    /**
     * Keyed by the contact's bare jid; update only, so a contact without a jid_info row keeps
     * none.
     */
    fun setStatus(contact: ContactModel)
    {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
        val values = ContentValues()
        values.put("status",contact.status)
        database.update("jid_info", values, "jid = ?", arrayOf(contact.jid.bareJidString))
    }

    /**
     * Insert-or-update by the string jid; each branch logs which one ran.
     */
    override fun setChatName(jid: String, nick: String) {
        if(!exists(jid)) {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("jid",jid)
            values.put("nickname",nick)
            database.insert("jid_info",null,values)
            Logger.i("nick insertion")
        }
        else
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("nickname",nick)
            database.update("jid_info", values, "jid = ?", arrayOf(jid))
            Logger.i("nick update jid: $jid nick:$nick")
        }
    }

    /**
     * On an existing row only photo is replaced and the stored nickname is kept; nick is written
     * only when a new row is inserted.
     */
    fun setNicknameAndPhoto(jid:String,nick:String,photo:ByteArray)
    {
        if(!exists(jid)) {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("jid",jid)
            values.put("nickname",nick)
            values.put("photo",photo)
            database.insert("jid_info",null,values)
            Logger.i("nick insertion")
        }
        else
        {
            val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassword())
            val values = ContentValues()
            values.put("photo",photo)
            val rows=database.update("jid_info", values, "jid = ?", arrayOf(jid))
            Logger.i("nick update photo: $rows")
        }
    }

    companion object

}
