/*
 * Stores chat messages, attachments, delivery markers, pending markers, self-destruction schedules
 * and queued stanza XML in an SQLCipher database, and turns rows back into ChatMessage, Attachment
 * and MessageMarker objects. Most methods open the writable database through ChatDatabase with its
 * passphrase. Only saveStanzaConfirmation writes through the handle kept by initialize, so
 * initialize must run before it. Methods that take a callback mostly run their query on the
 * TaskQueue and call back on that thread; getAttachmentsForMessage posts its result to the main
 * thread, and getPendingMarkers calls back at once on the caller's thread. Every marker read goes
 * through the view_markers view, which initialize creates.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ColumnIndexCache
import com.rallavik.messenger.cache.ConfigMarker
import com.rallavik.messenger.cache.SyncMarker
import com.rallavik.messenger.chat.events.DeleteMessages
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.MessageMarker
import com.rallavik.messenger.chat.model.PendingMarker
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils.SyncedClock
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.UniqueIdGenerator
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.Stanza
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SQLCipher message, attachment, marker and queue storage.
 */
class MessageDatabase(private val queue: TaskQueue) : ServiceMarker, SyncMarker {

    companion object

    /**
     * Columns read by getUnreadMessageForDialog. buildChatMessage looks up every name it needs in
     * this list, so a column it reads must stay here.
     */
    private val messageColumns = arrayOf(
        "id",
        "dialogId",
        "sender",
        "message_owner",
        "receiver",
        "body",
        "nick",
        "status",
        "attachments",
        "markable",
        "dateTime",
        "dateSent",
        "platform",
        "messageType",
        "time",
        "isMine",
        "autodestruction",
        "subtype",
        "reply_to_message_id"
    )
    private val attachmentsColumns = arrayOf(
        "id",
        "dialogId",
        "key",
        "hash",
        "thumbnail",
        "file_length",
        "duration",
        "contentType",
        "filename",
        "localPath",
        "isPublic",
        "type",
        "extra_params"
    )
    /**
     * The projection for queries on view_markers. It includes "nick", which exists only in the
     * view and not in the markers table, so these columns cannot be used against markers directly.
     */
    private val markerColumns = arrayOf(
        "localId",
        "message_id",
        "occupant_jid",
        "time_received",
        "time_displayed",
        "status",
        "nick"
    )
    private val destructionColumns = arrayOf("localId", "id", "destruction_date")
    /**
     * Indexes the message id that most lookups, updates and deletes in this class filter on. IF
     * NOT EXISTS lets initialize run on every open.
     */
    private val messagesIndexSql = "CREATE INDEX IF NOT EXISTS tag_messages ON messages (id)"
    /**
     * Same for attachments, whose id holds the owning message's id and is not unique, so one
     * message can have several attachment rows.
     */
    private val attachmentsIndexSql = "CREATE INDEX IF NOT EXISTS tag_attachments ON attachments (id)"
    /**
     * Set only by initialize and used only by saveStanzaConfirmation; until initialize runs it is
     * null and that insert does nothing.
     */
    private var database: SQLiteDatabase? = null

    /**
     * The view is dropped and rebuilt on every call, so a changed definition takes effect on the
     * next open. The nick is the dissuasion alias when use_dissuasion is 1, otherwise the
     * contact's first and last name when firstName is not null, otherwise the jid_info nickname.
     * In SQLite a null lastName makes the concatenation null. The LEFT JOINs keep markers whose
     * occupant has no contact or jid_info row; their nick then comes out null.
     */
    private fun createMarkersView(database: SQLiteDatabase) {
        database.execSQL("DROP VIEW IF EXISTS view_markers")
        ChatDatabase.execSql(
            database,
            "CREATE VIEW view_markers AS \n" +
                    "SELECT  m.*,\n" +
                    "CASE \n" +
                    "WHEN i.use_dissuasion IS 1\n" +
                    "THEN i.dissuasion_alias\n" +
                    "WHEN\n" +
                    " c.firstName is not null\n" +
                    "THEN c.firstName ||' '|| c.lastName\n" +
                    "ELSE i.nickname END as nick\n" +
                    "FROM markers m \n" +
                    "LEFT JOIN contacts c on m.occupant_jid = c.jid\n" +
                    "LEFT JOIN jid_info i on m.occupant_jid = i.jid"
        )
    }

    /**
     * Must run after createTables, because the indexes and the view refer to the messages,
     * attachments and markers tables.
     */
    override fun initialize(db: SQLiteDatabase) {
        database = db
        db.execSQL(messagesIndexSql)
        db.execSQL(attachmentsIndexSql)
        createMarkersView(db)
    }

    /**
     * Runs on the queue and reports the number of incoming messages whose status has bit 16 clear
     * and whose type matches none of the excluded patterns. The count query yields one row, so the
     * loop assigns once; messageCount stays 0 only if no row comes back.
     */
    override fun countMessages(function: (Int) -> Unit) {
        queue.enqueue(Runnable {
            val params = arrayOf<String>()
            var messageCount = 0
            val cursor = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).rawQuery(
                "select count(*) AS numMessages from messages " +
                        "where isMine = 0 and (status & 16) == 0 " +
                        "and messageType not like '%notification%' " +
                        "and messageType not like '%DELETED%' " +
                        "and messageType not like '%unread_message%'" +
                        "and messageType not like '%notification_missed_voice_call%'" +
                        "and messageType not like '%notification_missed_video_call%'", params
            )
            while (cursor.moveToNext()) {
                messageCount = cursor.getInt(0)
            }
            cursor.close()
            function(messageCount)
        })
    }

    /**
     * Picks the row with the highest localId, that is the most recently inserted row for the
     * dialog, skipping unread_message placeholders and DELETED tombstones. It runs synchronously
     * on the caller's thread and returns null when the dialog has no such row.
     */
    override fun findLastMessage(dialogId: String): ChatMessage? {
        val sqlStatement =
            "select * from messages where dialogId= ? and messageType != 'unread_message' and messageType != 'DELETED' order by localId desc LIMIT 1 "

        val cursor = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            .rawQuery(sqlStatement, arrayOf(dialogId))
        var message: ChatMessage? = null
        val columnCache = ColumnIndexCache()

        while (cursor.moveToNext()) {
            message = buildChatMessage(columnCache, cursor)
        }
        columnCache.clear()
        cursor.close()
        return message
    }

    /**
     * Returns every marker row recorded for one message, each with the nick computed by
     * view_markers; an unknown id gives an empty list.
     */
    override fun getMarkersForMessage(id: String): ArrayList<MessageMarker> {
        val markers = ArrayList<MessageMarker>()
        val args = arrayOf(id)
        val cursor = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).query(
            "view_markers",
            markerColumns,
            "message_id= ?",
            args,
            null,
            null,
            null
        )
        while (cursor.moveToNext()) {
            markers.add(markerFrom(cursor))
        }
        cursor.close()
        return markers
    }

    /**
     * When several queued rows share the id, the loop leaves the xml of the last row the cursor
     * returns. When none match, the result is an empty string, not null.
     */
    override fun getStanzaXml(stanzaId: String): String {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val params = arrayOf(stanzaId)
        val cursor = db.query(
            "server_confirmation_queue",
            arrayOf("xml"),
            "message_id= ? ",
            params, null, null, null
        )
        var xml = ""
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                xml = cursor.getString(cursor.getColumnIndexOrThrow("xml"))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return xml
    }

    /**
     * moveToFirst succeeds only when at least one row exists, so size is always above 0 in that
     * branch. A message tombstoned by markDeleted keeps its row and still counts as present.
     */
    override fun hasMessage(id: String): Boolean {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val arg = arrayOf(id)
        val cursor = db.query("messages", arrayOf("id"), "id= ?", arg, null, null, null)
        return if (cursor.moveToFirst()) {
            val size = cursor.count
            cursor.close()
            size > 0
        } else {
            cursor.close()
            false
        }
    }

    /**
     * Runs asynchronously, since getMessageById looks the row up on the queue and the update
     * happens inside its callback. Bit 0x40 is cleared and bit 0x80 set; for example status 0x41
     * becomes 0x81. An unknown id changes nothing.
     */
    override fun markAsRead(messageId: String) {
        getMessageById(messageId) { message ->
            if (message != null) {
                var status = message.status
                status = status and 0x40.inv()
                status = status or 0x80
                message.status = status
                updateMessage(message)
            }
        }
    }

    /**
     * Removes every pending marker queued for the message, whatever its type or target.
     */
    override fun deletePendingMarker(id: String) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        db.delete("pending_markers", "message_id = ?", arrayOf(id))
    }

    /**
     * IF NOT EXISTS leaves existing tables untouched, so this is safe to call again, as onUpgrade
     * does. The column order of messages matters: the 114 upgrade copies old rows with "select *,
     * ''", which expects reply_to_message_id to be the last column. The markers table has no nick
     * column; the nick comes from view_markers.
     */
    override fun createTables(db: SQLiteDatabase) {
        ChatDatabase.execSql(
            db,
            "CREATE TABLE IF NOT EXISTS messages" +
                    " (localId  integer primary key autoincrement," +
                    "id text UNIQUE," +
                    "dialogId TEXT," +
                    "sender TEXT," +
                    "receiver TEXT," +
                    "message_owner TEXT," +
                    "body TEXT," +
                    "nick TEXT," +
                    "status INTEGER," +
                    "attachments INTEGER," +
                    "markable TEXT," +
                    "dateTime INTEGER," +
                    "dateSent INTEGER," +
                    "platform TEXT," + "messageType TEXT," + "time TEXT," + "deliveredIds TEXT," + "isMine INTEGER," + "readIds TEXT," + "subtype TEXT," + "autodestruction INTEGER," + "reply_to_message_id TEXT DEFAULT '');"
        )

        ChatDatabase.execSql(
            db,
            "CREATE TABLE IF NOT EXISTS  attachments" +
                    " (localId  integer primary key autoincrement," + "id text,dialogId TEXT," + "key TEXT," + "hash TEXT," + "thumbnail TEXT," + "file_length TEXT," + "duration TEXT," + "contentType TEXT," + "filename TEXT," + "localPath TEXT," + "extra_params TEXT," + "isPublic INTEGER," + "type TEXT" + ");"
        )

        db.execSQL("CREATE TABLE IF NOT EXISTS markers (localId integer primary key autoincrement,message_id text,occupant_jid text,time_received text,time_displayed text,status integer)")

        ChatDatabase.execSql(
            db,
            "CREATE TABLE IF NOT EXISTS pending_markers (localId  integer primary key autoincrement," + "message_id text," + "for text," + "type integer" + ");"
        )

        ChatDatabase.execSql(
            db,
            "CREATE TABLE IF NOT EXISTS destruction_messages (localId  integer primary key autoincrement," + "id text," + "destruction_date text" + ");"
        )

        ChatDatabase.execSql(
            db,
            "CREATE TABLE IF NOT EXISTS server_confirmation_queue (message_id text," + "xml text" + ");"
        )

        ChatDatabase.execSql(
            db,
            "CREATE TABLE IF NOT EXISTS handled_messages (localId  integer primary key autoincrement," + "id text, dateTime text" + " );"
        )

    }

    /**
     * Returns the xml of every queued stanza in table order, or an empty list when the queue is
     * empty.
     */
    override fun getQueuedStanzaXmls(): ArrayList<String> {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        var xmls = ArrayList<String>()
        val cursor = db.query(
            "server_confirmation_queue",
            arrayOf("xml"),
            null,
            null,
            null,
            null,
            null
        )
        if (cursor.moveToFirst()) {
            xmls = ArrayList()
            while (!cursor.isAfterLast) {
                xmls.add(cursor.getString(cursor.getColumnIndexOrThrow("xml")))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return xmls
    }

    /**
     * Returns a flat list holding the id and then the destruction date of the single soonest
     * destruction still in the future, or an empty list. destruction_date is a TEXT column
     * compared with the current time as a string, so values order by text, which matches numeric
     * order only while all of them have the same number of digits.
     */
    override fun getNextDestruction(): ArrayList<String> {
        val now = ChatUtils.getCurrentTimeMillis()
        val kv = ArrayList<String>()
        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).rawQuery(
            "select * from destruction_messages where destruction_date >? ORDER BY destruction_date ASC limit 1",
            arrayOf(now.toString())
        ).use { cursor ->
            while (cursor!!.moveToNext()) {
                kv.add(cursor.getString(cursor.getColumnIndexOrThrow("id")))
                kv.add(cursor.getString(cursor.getColumnIndexOrThrow("destruction_date")))
            }
        }
        return kv
    }

    /**
     * Each branch handles exactly one target version and any other version changes nothing. For
     * 114 the messages table is renamed, recreated with the new schema, and the old rows are
     * copied with an empty string appended for reply_to_message_id. A failed copy is swallowed,
     * leaving the new table empty and the old rows in temp_messages.
     */
    override fun onUpgrade(db: SQLiteDatabase, newVersion: Int) {
        when (newVersion) {
            // temp_messages is dropped first so the rename cannot collide with a table left over
            // from an earlier run.
            114 -> {
                db.execSQL("DROP TABLE IF EXISTS temp_messages")
                db.execSQL("ALTER TABLE messages RENAME TO temp_messages")
                createTables(db)
                try {
                    db.execSQL("insert or ignore into messages select *, '' from temp_messages")
                } catch (e: Exception) {
                }
            }
            160 -> {
                // 160 empties the queued stanza confirmations and keeps the table.
                db.delete("server_confirmation_queue", null, null)
            }
        }
    }

    /**
     * Writes only status, body and autodestruction, matched by message id. Other changed fields of
     * chatMessage are not stored, and an id with no row updates nothing. It runs on the caller's
     * thread.
     */
    override fun updateMessage(chatMessage: ChatMessage) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val cv = ContentValues().apply {
            put("status", chatMessage.status)
            put("body", chatMessage.body)
            put("autodestruction", chatMessage.selfDestruction)
        }
        db.update(
            "messages",
            cv,
            "id = ?",
            arrayOf(chatMessage.id)
        )
    }

    /**
     * Returns true only when each of the four deletes removed at least one row, so an already
     * empty table makes the result false even though all tables were cleared. The destruction,
     * confirmation queue and handled tables are not touched.
     */
    override fun clearTables(db: SQLiteDatabase): Boolean {
        // The where clause "1" makes each delete return the number of rows it removed. Each table
        // is emptied, also when one before it had no rows.
        return ((db.delete("messages", "1", null) > 0) and (db.delete(
            "attachments",
            "1",
            null
        ) > 0) and
                (db.delete("markers", "1", null) > 0) and (db.delete(
            "pending_markers",
            "1",
            null
        ) > 0))

    }

    /**
     * Runs on the queue, so the row may not exist yet when this returns. Because id is UNIQUE,
     * inserting a second message with the same id fails and the stored row stays unchanged.
     * receiver, markable and attachments are not written.
     */
    override fun queueMessageInsert(chatMessage: ChatMessage) {
        queue.enqueue(Runnable {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            val values = ContentValues()
            values.put("id", chatMessage.id)
            values.put("dialogId", chatMessage.dialogId)
            values.put("sender", chatMessage.remoteJid.bareJidString)
            values.put("message_owner", chatMessage.messageOwner.bareJidString)
            values.put("body", chatMessage.body)
            values.put("nick", chatMessage.senderName)
            values.put("status", chatMessage.status)
            values.put("dateTime", chatMessage.creationDate)
            values.put("dateSent", chatMessage.date)
            values.put("platform", chatMessage.platform)
            values.put("time", chatMessage.time)
            values.put("messageType", chatMessage.messageType)
            values.put("isMine", if (chatMessage.isMine) 1 else 0)
            values.put("autodestruction", chatMessage.selfDestruction)
            values.put("subtype", chatMessage.subtype)
            values.put("reply_to_message_id", chatMessage.replyToMessageId)
            db.insert("messages", null, values)
        })
    }

    /**
     * For every image, video and audio message, clears status bits 0x20, 0x01 and 0x80 and writes
     * the row back through updateMessage while the cursor is still open. For example status 0xA1
     * becomes 0x00, and 0x42 stays 0x42.
     */
    override fun resetMediaStatus() {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val cursor =
            db.rawQuery(" SELECT * FROM messages WHERE messageType IN ('image', 'video', 'audio')", arrayOf<String>())
        val columnCache = ColumnIndexCache()
        var reset: ChatMessage
        cursor.use {
            while (cursor.moveToNext()) {
                reset = buildChatMessage(columnCache, cursor)
                reset.status = reset.status and 0x20.inv()
                reset.status = reset.status and 1.inv()
                reset.status = reset.status and 0x80.inv()
                updateMessage(reset)
            }
            columnCache.clear()
        }
    }

    /**
     * First makes sure a marker row exists, inserting one with status 8 when there is none, then
     * stamps time_received with the current time in milliseconds rather than with the date
     * argument. An existing marker keeps its status.
     */
    override fun markReceived(from: JidRallavik, messageId: String, date: String) {
        updateStatus(messageId, from, 8)
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("time_received", ChatUtils.getCurrentTimeMillis().toString())
        val arg = arrayOf(messageId, from.entityBareJid.asUnescapedString())
        db.update("markers", values, "message_id = ? and occupant_jid= ?", arg)
    }

    /**
     * Matches both the message id and type "video", so attachments of other types on the same
     * message keep their path.
     */
    override fun setVideoPath(absolutePath: String, messageId: String) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("localPath", absolutePath)
        db.update(
            "attachments",
            values,
            "id = ? AND type = ?",
            arrayOf(messageId, "video")
        )
    }

    /**
     * The inner query takes the 7 newest incoming messages by dateSent that have bit 1 or bit 8
     * set and bits 16 and 8192 clear, excluding notification, DELETED and unread_message types.
     * The outer query re-sorts them, so the callback receives them oldest first.
     */
    override fun getIncomingUnreadMessages(function: (ArrayList<ChatMessage>) -> Unit) {
        queue.enqueue(Runnable {

            val messageList = ArrayList<ChatMessage>()
            val params = arrayOf<String>()
            var chatMessage: ChatMessage?
            val cursor =
                ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).rawQuery(
                    "select * from " +
                            "(select * from messages " +
                            "where isMine = 0 " +
                            "and  ( (status & 1 )==1 " +
                            "or (status & 8 )==8 ) " + "and  (status & 16) == 0 " +
                            "and (status & 8192) == 0 and  messageType " +
                            "not like '%notification%' and  messageType not like '%DELETED%' " +
                            "and messageType not like '%unread_message%'   " +
                            "ORDER BY dateSent desc " +
                            "limit 7) " +
                            "AS TMP ORDER BY dateSent ASC",
                    params
                )
            val columnCache = ColumnIndexCache()
            while (cursor.moveToNext()) {
                chatMessage = buildChatMessage(columnCache, cursor)
                messageList.add(chatMessage)
            }
            cursor.close()
            columnCache.clear()
            function(messageList)
        })
    }

    /**
     * Takes the occupant jid as a raw string, while hasMarker takes a JidRallavik and compares its
     * bareJidString.
     */
    private fun hasMarkerFor(messageId: String, jid: String): Boolean {
        return findMarker(messageId, jid) != null
    }

    /**
     * Runs on the queue. The row is keyed by the stanza id, or by the sender's bare jid when the
     * stanza has none, which is the key getStanzaXml and removeServerConfirmation must be given to
     * find it again.
     */
    override fun saveStanzaConfirmation(packet: Stanza) {
        queue.enqueue(Runnable {
            val values = ContentValues()
            if (packet.stanzaId != null) {
                values.put("message_id", packet.stanzaId)
            } else
                values.put(
                    "message_id",
                    packet.from.asEntityBareJidIfPossible().asUnescapedString()
                )
            // The whole stanza is stored as XML text so it can be read back later through
            // getStanzaXml or getQueuedStanzaXmls.
            values.put("xml", packet.toXML(null).toString())
            database?.insert(
                "server_confirmation_queue",
                null,
                values
            )

        })
    }

    /**
     * Runs synchronously and has no ORDER BY, so the order of the returned messages is whatever
     * the database yields.
     */
    override fun getImageAndVideoMessages(dialogId: String): List<ChatMessage> {
        val messages = ArrayList<ChatMessage>()
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val columnCache = ColumnIndexCache()
        db.rawQuery(
            " SELECT * FROM messages WHERE messageType IN ('image', 'video') AND dialogId = ?",
            arrayOf(dialogId)
        ).use { cursor ->
            while (cursor!!.moveToNext()) {
                messages.add(buildChatMessage(columnCache, cursor))
            }
            columnCache.clear()
        }
        return messages

    }

    /**
     * Inserts a marker with the given status only when none exists for this message and occupant.
     * An existing marker is never updated here, so a later call with a different status is
     * ignored.
     */
    override fun updateStatus(messageId: String, jid: JidRallavik, status: Int) {
        if (!hasMarker(messageId, jid)) {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            val values = ContentValues().apply {
                put("message_id", messageId)
                put("occupant_jid", jid.entityBareJid.asUnescapedString())
                put("status", status)
            }
            db.insert("markers", null, values)

        }
    }

    /**
     * The query sorts newest first and only the first row is read, so the result is the latest
     * dateTime of an incoming message in the dialog, or 0 when there is none.
     */
    override fun getLastIncomingDate(id: String): Long {
        var date = 0L
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())

        val cursor = db.rawQuery(
            "select dateTime from " +
                    "messages " +
                    "where isMine = 0 " +
                    "and dialogId = ? " +
                    "order by dateTime desc", arrayOf(id)
        )
        if (cursor.moveToFirst())
            date = cursor.getLong(0)

        cursor.close()
        return date
    }

    /**
     * Returns the ids whose destruction date lies before now. The schedule rows are not removed
     * here; removeDestructions does that.
     */
    override fun getExpiredMessageIds(): ArrayList<String> {
        val now = ChatUtils.getCurrentTimeMillis()
        val kv = ArrayList<String>()
        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).rawQuery(
            "select * from destruction_messages where destruction_date <? ",
            arrayOf(now.toString())
        ).use { cursor ->
            while (cursor!!.moveToNext()) {
                kv.add(cursor.getString(cursor.getColumnIndexOrThrow("id")))
            }
        }
        return kv
    }

    /**
     * Matched by message id alone, so every attachment row of that message gets the same values.
     * isPublic is always written as 0, and the numeric fields are stored as text.
     */
    override fun updateAttachment(attachment: Attachment) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("dialogId", attachment.dialogId)
        values.put("key", attachment.key)
        values.put("hash", attachment.hash)
        values.put("thumbnail", attachment.thumbnail)
        values.put("file_length", attachment.fileLength.toString())
        values.put("duration", attachment.duration.toString())
        values.put("contentType", attachment.contentType)
        values.put("filename", attachment.filename)
        values.put("localPath", attachment.localPath)
        values.put("isPublic", 0)
        values.put("type", attachment.type)
        values.put("extra_params", attachment.extraParams)
        db.update(
            "attachments", values,
            "id = ?", arrayOf(attachment.messageId)
        )
    }

    /**
     * Inserts a status 0 marker only when findMarker sees none for this exact jid string, so
     * repeated calls add at most one row.
     */
    override fun addDefaultMarker(messageId: String, jid: String) {
        if (!hasMarkerFor(messageId, jid)) {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            val values = ContentValues().apply {
                put("message_id", messageId)
                put("occupant_jid", jid)
                put("status", 0)
            }
            db.insert("markers", null, values)

        }
    }

    /**
     * Reads only the first matching row; a missing marker gives null.
     */
    private fun findMarker(messageId: String, jid: String): MessageMarker? {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val args = arrayOf(messageId, jid)
        val cursor =
            db.query(
                "view_markers",
                markerColumns,
                "message_id= ? and occupant_jid= ?",
                args, null, null, null
            )
        var marker: MessageMarker? = null
        if (cursor.moveToFirst()) {
            marker = markerFrom(cursor)
        }
        cursor.close()
        return marker
    }

    /**
     * Removes only the unread_message placeholder rows of the dialog; real messages stay.
     */
    override fun deleteUnreadMessages(dialogId: String) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        db.delete(
            "messages",
            "dialogId = ? AND messageType= ?",
            arrayOf(dialogId, "unread_message")
        )
    }

    /**
     * Runs on the queue and collects own messages whose status bit 4 is clear, excluding DELETED
     * tombstones, in the order the database returns them.
     */
    override fun getUnsentOutgoingMessages(function: (ArrayList<ChatMessage>) -> Unit) {
        queue.enqueue(Runnable {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            val messages = ArrayList<ChatMessage>()
            val cursor = db.rawQuery(
                "select * from messages " +
                        "where isMine = 1 " +
                        "and (status & 4 )== 0 " +
                        "and messageType != 'DELETED'", arrayOf<String>()
            )
            val columnCache = ColumnIndexCache()
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    messages.add(buildChatMessage(columnCache, cursor))
                    cursor.moveToNext()
                }
            }
            cursor.close()
            columnCache.clear()
            function(messages)
        })
    }

    /**
     * Returns the dialog's first unread_message placeholder row, or null when none exists, on the
     * queue thread.
     */
    override fun getUnreadMessageForDialog(dialogId: String, function: (ChatMessage?) -> Unit) {
        queue.enqueue(Runnable {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            val arg = arrayOf("unread_message", dialogId)
            val cursor = db.query(
                "messages",
                messageColumns,
                "messageType= ? AND dialogId = ?",
                arg, null, null, null
            )
            val columnCache = ColumnIndexCache()

            val message = if (cursor.moveToFirst()) {
                buildChatMessage(columnCache, cursor)
            } else
                null
            cursor.close()
            columnCache.clear()
            function(message)
        })
    }

    /**
     * JidCreate.entityBareFrom throws when the stored "for" value is not a valid bare jid, and
     * that exception ends getPendingMarkers.
     */
    private fun pendingMarkerFrom(cursor: Cursor): PendingMarker {
        val messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
        val forJid = cursor.getString(cursor.getColumnIndexOrThrow("for"))
        val type = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
        return PendingMarker(
            messageId,
            JidCreate.entityBareFrom(forJid),
            type
        )
    }

    /**
     * Only updates an existing marker. If none exists for this message and occupant, nothing is
     * stored, unlike markReceived, which creates one first.
     */
    override fun markDisplayed(from: JidRallavik, id: String, date: String) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("time_displayed", date)
        db.update(
            "markers", values, "message_id = ? and occupant_jid= ?",
            arrayOf(id, from.entityBareJid.asUnescapedString())
        )
    }

    override fun setAudioPath(absolutePath: String, messageId: String) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("localPath", absolutePath)
        db.update(
            "attachments",
            values,
            "id = ? AND type = ?",
            arrayOf(messageId, "audio")
        )
    }

    /**
     * Builds a notification whose text is the group-created string with groupName filled in,
     * stamped with the synced clock time, and inserts it synchronously on the caller's thread.
     * message_owner is not written, so buildChatMessage later falls back to receiver or sender.
     */
    override fun joinRoom(id: String, roomJID: JidRallavik, groupName: String) {
        val context = ApplicationSingleton.getContext()
        val text = context.getString(R.string.MessagesTableActionYouCreateGroup)
        val messageText = String.format(text, groupName)
        val message =
            ChatMessage.createNotificationMessage(
                UniqueIdGenerator.nextId,
                id,
                roomJID,
                messageText,
                SyncedClock.getInstance().getCurrentTime().toString()
            )

        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("id", message.id)
        values.put("dialogId", message.dialogId)
        values.put("sender", message.remoteJid.bareJidString)
        values.put("body", message.body)
        values.put("nick", message.senderName)
        values.put("status", message.status)
        values.put("dateTime", message.creationDate)
        values.put("dateSent", message.date)
        values.put("platform", message.platform)
        values.put("time", message.time)
        values.put("messageType", message.messageType)
        values.put("isMine", if (message.isMine) 1 else 0)
        values.put("autodestruction", message.selfDestruction)
        values.put("subtype", message.subtype)
        values.put("reply_to_message_id", message.replyToMessageId)

        database.insert("messages", null, values)
    }

    /**
     * Returns every future destruction as a flat list of pairs sorted by date. For example two
     * schedules give [idA, dateA, idB, dateB], so callers read it two entries at a time.
     */
    override fun getAllDestructions(): ArrayList<String> {
        val now = ChatUtils.getCurrentTimeMillis()
        val proto = ArrayList<String>()
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        db.rawQuery(
            "select * from destruction_messages where destruction_date >? ORDER BY destruction_date ASC",
            arrayOf(now.toString())
        ).use { cursor ->
            while (cursor!!.moveToNext()) {
                proto.add(cursor.getString(cursor.getColumnIndexOrThrow("id")))
                proto.add(cursor.getString(cursor.getColumnIndexOrThrow("destruction_date")))
            }
        }
        return proto
    }

    /**
     * Turns the message into a tombstone by setting body and type to DELETED; the row and its id
     * stay, so hasMessage still finds it. Its attachment rows are removed.
     */
    override fun markDeleted(id: String) {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val cValues = ContentValues()
        cValues.put("body", "DELETED")
        cValues.put("messageType", "DELETED")

        database.update("messages", cValues, "id = ?", arrayOf(id))
        database.delete("attachments", "id = ?", arrayOf(id))
    }

    /**
     * Runs on the queue and calls back on that thread, not on the main thread. The callback gets
     * null when no row has that id.
     */
    override fun getMessageById(id: String, function: (ChatMessage?) -> Unit) {
        queue.enqueue(Runnable {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            val sqlStatement = " Select * from messages where id = ?"
            val cursor = db.rawQuery(sqlStatement, arrayOf(id))
            val columnCache = ColumnIndexCache()

            val message = cursor?.use {
                if (it.moveToFirst()) {
                    buildChatMessage(columnCache, it)
                } else null
            }
            columnCache.clear()
            function(message)

        })
    }

    /**
     * Runs and calls back synchronously. A stored "for" value that is not a valid jid throws from
     * pendingMarkerFrom before the callback is called.
     */
    override fun getPendingMarkers(callback: ((ArrayList<PendingMarker>) -> Unit)) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val markers = ArrayList<PendingMarker>()
        val query = "select * from pending_markers "
        val cursor = db.rawQuery(query, arrayOf<String>())
        while (cursor.moveToNext()) {
            markers.add(pendingMarkerFrom(cursor))
        }
        cursor.close()
        callback(markers)
    }

    /**
     * id holds the message id; attachments have no unique constraint, so calling this twice for
     * the same message stores two rows.
     */
    override fun insertAttachment(attachment: Attachment) {
        val database = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("id", attachment.messageId)
        values.put("dialogId", attachment.dialogId)
        values.put("key", attachment.key)
        values.put("hash", attachment.hash)
        values.put("thumbnail", attachment.thumbnail)
        values.put("file_length", attachment.fileLength.toString())
        values.put("duration", attachment.duration.toString())
        values.put("contentType", attachment.contentType)
        values.put("filename", attachment.filename)
        values.put("localPath", attachment.localPath)
        values.put("isPublic", 0)
        values.put("type", attachment.type)
        values.put("extra_params", attachment.extraParams)
        database.insert("attachments", null, values)
    }

    /**
     * Compares the occupant by bareJidString, which must match how the marker's occupant_jid was
     * written.
     */
    override fun hasMarker(messageId: String, jid: JidRallavik): Boolean {
        return getMarker(messageId, jid) != null
    }

    /**
     * Needs a cursor over view_markers, because "nick" exists only there; on the markers table
     * getColumnIndexOrThrow would throw. The status column is not copied into the marker.
     */
    private fun markerFrom(cursor: Cursor): MessageMarker {
        val messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
        val occupantJid = cursor.getString(cursor.getColumnIndexOrThrow("occupant_jid"))
        val marker = MessageMarker(messageId, occupantJid)
        marker.nick = cursor.getString(cursor.getColumnIndexOrThrow("nick"))
        marker.timeReceived = cursor.getString(cursor.getColumnIndexOrThrow("time_received"))
        marker.timeDisplayed = cursor.getString(cursor.getColumnIndexOrThrow("time_displayed"))
        return marker
    }

    /**
     * Generalises setVideoPath and setAudioPath: only the attachment of the given type on that
     * message gets the new path.
     */
    override fun setAttachmentPath(absolutePath: String, messageId: String, messageType: String) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("localPath", absolutePath)
        db.update(
            "attachments",
            values,
            "id = ? AND type = ?",
            arrayOf(messageId, messageType)
        )
    }

    /**
     * Inserts only when no schedule exists for the id, so the first date wins and later calls with
     * another date are ignored.
     */
    override fun scheduleDestruction(id: String, date: Long) {
        val appDatabase = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        appDatabase.rawQuery(
            "select * from destruction_messages where id =? ",
            arrayOf(id)
        ).use { cursor ->
            if (cursor.count == 0) {
                val values = ContentValues()
                values.put("id", id)
                values.put("destruction_date", date.toString())
                appDatabase.insert("destruction_messages", null, values)
            }
        }
    }

    /**
     * Same tombstone as markDeleted, with the attachments removed before the message row is
     * updated.
     */
    override fun deleteMessage(chatMessage: ChatMessage) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        db.delete(
            "attachments",
            "id = ?",
            arrayOf(chatMessage.id)
        )
        val cv = ContentValues()
        cv.put("body", "DELETED")
        cv.put("messageType", "DELETED")
        db.update(
            "messages",
            cv,
            "id = ?",
            arrayOf(chatMessage.id)
        )
    }

    /**
     * Attachments are removed by dialog id while messages are tombstoned by sender bare jid, so
     * only rows whose sender equals the chat's remote jid are marked.
     */
    override fun deleteChatMessages(rallavikChat: RallavikChat) {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        db.delete(
            "attachments",
            "dialogId = ?",
            arrayOf(rallavikChat.id)
        )
        val cv = ContentValues()
        cv.put("body", "DELETED")
        cv.put("messageType", "DELETED")

        db.update(
            "messages",
            cv,
            "sender = ?",
            arrayOf(rallavikChat.remoteJid.bareJidString)
        )

    }

    /**
     * Builds one placeholder per id, for example three ids give "?,?,?". An empty list gives an
     * empty string and substring(0, -1) throws before any update.
     */
    override fun markMessagesDeleted(oldTask: ArrayList<String>, dialogId: String) {
        val appDatabase = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val args = arrayOfNulls<String>(oldTask.size)

        var placeholders = ""
        var i = 0
        for (value in oldTask) {
            placeholders += "?,"
            args[i] = value
            i++
        }
        placeholders = placeholders.substring(0, placeholders.length - 1)

        val cv = ContentValues()
        cv.put("body", "DELETED")
        cv.put("messageType", "DELETED")
        appDatabase.update(
            "messages",
            cv,
            "id IN (" + placeholders + ")",
            args
        )
        // The repository cache and event listeners are notified only after the update, so anything
        // reloading on the event sees the tombstones.
        ChatRepository.getInstance().clearCache()
        EventBus.getDefault().post(DeleteMessages(oldTask))
    }

    /**
     * The Boolean result of clearTables is dropped, so callers cannot tell whether any table was
     * already empty.
     */
    override fun clearDatabase() {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        clearTables(db)
    }

    override fun removeDestructions(messages: ArrayList<String>) {
        val appDatabase = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        // Same placeholder scheme as markMessagesDeleted; an empty list makes the substring call throw.
        var placeholders = ""

        // Array slots line up one-to-one with the placeholders, so args[i] fills the i-th "?".
        val args = arrayOfNulls<String>(messages.size)
        var i = 0
        for (value in messages) {
            placeholders += "?,"
            args[i] = value
            i++
        }
        placeholders = placeholders.substring(0, placeholders.length - 1) //this is to remove last "," from string

        appDatabase.delete(
            "destruction_messages",
            "id IN (" + placeholders + ")",
            args
        )
    }

    /**
     * Runs the query on the queue and posts the callback to the main thread. If several attachment
     * rows share the id, the last one the cursor returns wins; null when there are none.
     */
    override fun getAttachmentsForMessage(id: String, function: (Attachment?) -> Unit) {
        queue.enqueue(Runnable {
            val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
            var attachment: Attachment? = null
            val sqlStatement = " Select * from attachments where id = ?"
            val cursor = db.rawQuery(sqlStatement, arrayOf(id))

            cursor.use {
                while (it.moveToNext()) {
                    attachment = attachmentFrom(cursor)
                }
            }
            Handler(Looper.getMainLooper()).post {
                function(attachment)
            }

        })
    }

    /**
     * Runs on the queue. Loads at most 200 non-deleted messages from this sender with dateSent
     * before lastKnownDate, newest first, inserts a day label before each day's messages, then
     * reverses the list so the callback receives it oldest first as a CopyOnWriteArrayList.
     */
    override fun fetchMessages(
        jid: JidRallavik,
        lastKnownDate: String,
        function: (CopyOnWriteArrayList<ChatMessage>) -> Unit
    ) {

        // Filled only inside the queued task, so it is read only after that task has run.
        val messages = ArrayList<ChatMessage>()

        queue.enqueue(Runnable {
            val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val params = arrayOf(jid.bareJidString, lastKnownDate)
            val cursor = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).rawQuery(
                " SELECT * FROM messages " +
                        "WHERE sender =? and " +
                        "messageType !='DELETED' " +
                        "and dateSent < ? order by dateTime DESC " +
                        "limit 200", params
            )
            // cal is reused for the current time, the first message and each later row, so each
            // get reads the date last assigned to it.
            val cal = GregorianCalendar()
            val date = Date()
            var curDate = Date()
            val now = Date()
            now.time = System.currentTimeMillis()
            cal.time = now
            // Days are compared by day of month and month only; the year is not part of any
            // comparison.
            val today = cal.get(Calendar.DAY_OF_MONTH)
            val curMonth = cal.get(Calendar.MONTH)
            val columnCache = ColumnIndexCache()

            // Rows come newest first; each day's label is added after its messages
            // so that it heads them once the list is reversed.
            if (cursor.moveToFirst()) {
                // The first row is read once to seed the current group (curDate, dom, mth). The
                // loop then starts at that same row and reads it again.
                val msg = buildChatMessage(columnCache, cursor)

                curDate.time = msg.date.toLong()
                cal.time = curDate
                var dom = cal.get(Calendar.DAY_OF_MONTH)
                var mth = cal.get(Calendar.MONTH)
                while (!cursor.isAfterLast) {
                    val chatMessage = buildChatMessage(columnCache, cursor)
                    date.time = chatMessage.date.toLong()
                    cal.time = date
                    var label = dateFormat.format(curDate)
                    val messageDay = cal.get(Calendar.DAY_OF_MONTH)
                    val messageMonth = cal.get(Calendar.MONTH)
                    // A change of day closes the group of the newer day. Its label is Today when
                    // that day is the current one, Yesterday when it is in the current month one
                    // day earlier, and otherwise the formatted date. For example, with today being
                    // 15 March and rows on 15, 15 and 14 March, the third row emits "Today" before
                    // itself.
                    if (dom != messageDay || mth != messageMonth) {
                        if (dom == today && mth == curMonth) {
                            label =
                                ApplicationSingleton.getContext().getString(R.string.ChatMessageTodayLabel)
                        } else if (mth == curMonth && (today - dom == 1)) {
                            label =
                                ApplicationSingleton.getContext()
                                    .getString(R.string.ChatMessageYesterdayLabel)
                        }

                        val chatNotification =
                            ChatMessage.createNotificationMessage(
                                UniqueIdGenerator.nextId,
                                msg.dialogId,
                                jid,
                                label,
                                curDate.time.toString()
                            )

                        // The group moves to this message's day, and curDate gets a fresh Date
                        // from cal, so later changes to date do not affect it.
                        dom = cal.get(Calendar.DAY_OF_MONTH)
                        mth = cal.get(Calendar.MONTH)
                        curDate = cal.time
                        messages.add(chatNotification)
                    }
                    cursor.moveToNext()
                    messages.add(chatMessage)
                }

                // After the loop, the oldest group still has no label, so one is added at the end
                // of the list, which becomes its head after the reverse. Continuing the example,
                // 14 March gets "Yesterday" and the final order is Yesterday, the 14 March row,
                // Today, then the two 15 March rows oldest first. On the 1st of a month the
                // previous day gets the formatted date, because only the same month is checked.
                var label = dateFormat.format(curDate)

                if (dom == today && mth == curMonth)
                    label = ApplicationSingleton.getContext().getString(R.string.ChatMessageTodayLabel)
                else if (mth == curMonth) {
                    if ((today - dom) == 1) {
                        label =
                            ApplicationSingleton.getContext().getString(R.string.ChatMessageYesterdayLabel)
                    } else {
                        label = dateFormat.format(curDate)
                    }
                } else {
                    label = dateFormat.format(curDate)
                }


                val chatNotification =
                    ChatMessage.createNotificationMessage(
                        UniqueIdGenerator.nextId,
                        msg.dialogId,
                        jid, label,
                        curDate.time.toString()
                    )

                messages.add(chatNotification)


            }
            cursor.close()
            columnCache.clear()
            // Labels were added after the messages of the newer day and before those of the older
            // day, so reversing puts each label above its own day.
            messages.reverse()
            function(CopyOnWriteArrayList(messages))
        })

    }

    /**
     * The inner query groups matching incoming unread messages by sender, so the outer count is
     * the number of distinct senders, using the same status and type filter as
     * getIncomingUnreadMessages but without its limit of 7.
     */
    override fun countUnreadSenders(function: (Int) -> Unit) {
        queue.enqueue(Runnable {
            val args = arrayOf<String>()
            var count = 0
            val sql = "select count(*) from (" +
                    "select * from messages where \n" +
                    " isMine = 0 and (" +
                    "(status & 1)==1 or (status & 8 )==8) and \n" +
                    " (status & 16) == 0 and" +
                    " (status & 8192) == 0 and \n" +
                    " messageType not like '%notification%' and \n" +
                    " messageType not like '%DELETED%' and " +
                    "messageType not like '%unread_message%' \n" +
                    " group by sender) "
            val cursor =
                ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).rawQuery(
                    sql,
                    args
                )
            while (cursor.moveToNext()) {
                count = cursor.getInt(0)
            }
            cursor.close()
            function(count)
        })
    }

    /**
     * Deletes every queued row stored under this key, which is either the stanza id or the
     * sender's bare jid, as chosen by saveStanzaConfirmation.
     */
    override fun removeServerConfirmation(stanzaId: String) {
        ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase()).delete(
            "server_confirmation_queue", "message_id= ? ",
            arrayOf(stanzaId)
        )
    }

    override fun getMarker(messageId: String, jid: JidRallavik): MessageMarker? {
        val db = ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val args = arrayOf(messageId, jid.bareJidString)
        val cursor = db.query(
            "view_markers",
            markerColumns,
            "message_id= ? and occupant_jid= ?",
            args, null, null,
            null
        )
        val marker = if (cursor.moveToFirst()) markerFrom(cursor) else null
        cursor.close()
        return marker
    }

    /**
     * The target jid is stored as its string form so pendingMarkerFrom can parse it back with
     * JidCreate.
     */
    override fun addPendingMarker(messageId: String, from: EntityBareJid, type: Int) {
        val writableDatabase =
            ChatDatabase.getInstance().getWritableDatabase(ChatDatabase.getPassphrase())
        val values = ContentValues()
        values.put("message_id", messageId)
        values.put("for", from.toString())
        values.put("type", type)
        writableDatabase.insert("pending_markers", null, values)

    }

    /**
     * Column indexes are looked up through the cache passed in, which callers share across rows
     * and clear after their loop. The type must equal "unread_message" or "notification" exactly
     * to build a notification; types such as notification_missed_voice_call take the general
     * branch.
     */
    private fun buildChatMessage(cache: ColumnIndexCache, cursor: Cursor): ChatMessage {
        val type = cursor.getString(cache.getColumnIndex(cursor, "messageType")) ?: ""

        val sender = cursor.getString(cache.getColumnIndex(cursor, "sender")) ?: ""
        return when (type) {
            "unread_message", "notification" -> {
                ChatMessage.createNotificationMessage(
                    cursor.getString(cache.getColumnIndex(cursor, "id")) ?: "",
                    cursor.getString(cache.getColumnIndex(cursor, "dialogId")) ?: "",
                    JidRallavik(sender),
                    cursor.getString(cache.getColumnIndex(cursor, "body")) ?: "",
                    cursor.getString(cache.getColumnIndex(cursor, "dateSent")) ?: ""
                ).apply {
                    // createNotificationMessage receives dateSent as its date, so the stored
                    // creation time is restored afterwards.
                    creationDate = cursor.getString(cache.getColumnIndex(cursor, "dateTime")) ?: ""
                }
            }
            else -> {
                val id = cursor.getString(cache.getColumnIndex(cursor, "id")) ?: ""
                val dialogId = cursor.getString(cache.getColumnIndex(cursor, "dialogId")) ?: ""
                val receiver = cursor.getString(cache.getColumnIndex(cursor, "receiver")) ?: ""
                val body = cursor.getString(cache.getColumnIndex(cursor, "body")) ?: ""
                val nick = cursor.getString(cache.getColumnIndex(cursor, "nick")) ?: ""
                val status = cursor.getInt(cache.getColumnIndex(cursor, "status"))
                val isMine = cursor.getInt(cache.getColumnIndex(cursor, "isMine")) == 1
                val dateSent = cursor.getString(cache.getColumnIndex(cursor, "dateSent")) ?: ""
                val dateTime = cursor.getString(cache.getColumnIndex(cursor, "dateTime")) ?: ""
                val selfDestruction = cursor.getInt(cache.getColumnIndex(cursor, "autodestruction"))
                val subtype = cursor.getString(cache.getColumnIndex(cursor, "subtype")) ?: ""
                val replyToId = cursor.getString(cache.getColumnIndex(cursor, "reply_to_message_id")) ?: ""
                val platform = cursor.getString(cache.getColumnIndex(cursor, "platform")) ?: ""
                val owner = cursor.getString(cache.getColumnIndex(cursor, "message_owner")) ?: ""

                // A stored owner wins. Without one, own messages use the receiver and incoming
                // ones the sender; for example an own message with an empty message_owner and
                // receiver "b@host" gets b@host as owner.
                val messageOwner = when {
                    owner.isNotBlank() -> JidRallavik(owner)
                    isMine -> JidRallavik(receiver)
                    else -> JidRallavik(sender)
                }

                ChatMessage(
                    id, dialogId, JidRallavik(sender), messageOwner, body, dateSent, type, subtype, isMine, nick, status,
                    selfDestruction, dateTime, replyToId, platform
                )
            }
        }
    }

    /**
     * Reads every column by name and maps null text to an empty string, so only the id-based
     * lookup decides which row is read.
     */
    private fun attachmentFrom(cursor: Cursor): Attachment {
        val messageId: String = cursor.getString(cursor.getColumnIndexOrThrow("id")) ?: ""
        val chatId: String = cursor.getString(cursor.getColumnIndexOrThrow("dialogId")) ?: ""
        val key: String = cursor.getString(cursor.getColumnIndexOrThrow("key")) ?: ""
        val hash: String = cursor.getString(cursor.getColumnIndexOrThrow("hash")) ?: ""
        val thumbnail: String = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail")) ?: ""
        var fileSize: String =
            cursor.getString(cursor.getColumnIndexOrThrow("file_length")) ?: ""
        // Empty length and duration become "0" so toLong does not throw on them. Any other
        // non-numeric text still throws NumberFormatException here.
        if (fileSize.isEmpty())
            fileSize = "0"
        var duration: String =
            cursor.getString(cursor.getColumnIndexOrThrow("duration")) ?: ""
        if (duration.isEmpty())
            duration = "0"
        val filename: String =
            cursor.getString(cursor.getColumnIndexOrThrow("filename")) ?: ""
        val localPath: String =
            cursor.getString(cursor.getColumnIndexOrThrow("localPath")) ?: ""
        val contentType: String = cursor.getString(cursor.getColumnIndexOrThrow("contentType")) ?: ""
        val type: String = cursor.getString(cursor.getColumnIndexOrThrow("type")) ?: ""
        val extraParams: String = cursor.getString(cursor.getColumnIndexOrThrow("extra_params")) ?: ""

        return Attachment(
            messageId,
            chatId,
            localPath,
            key,
            filename,
            hash,
            thumbnail,
            fileSize.toLong(),
            duration.toLong(),
            contentType,
            type,
            extraParams
        )

    }
}
