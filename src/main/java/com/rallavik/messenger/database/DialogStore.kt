/*
 * Keeps a SQLCipher "dialogs" table with one row per chat, holding the chat's settings and a
 * summary of its last message. It also keeps a view, view_dialogs, that joins each row with
 * jid_info and contacts to work out the shown name, photo, mute and alias state. Schema setup
 * (createAll, createViews, migrate) has to run first, because createViews stores the handle that
 * every database?.-based method uses. Until that handle is set, those methods do nothing and the
 * lookups return null. Writers build ContentValues and pass them to upsert, then copy the same
 * values onto the in-memory RallavikChat. Readers query view_dialogs and turn each row into a
 * RallavikChat through readChat.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.cache.ChatStore
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.JidRallavik
import net.sqlcipher.database.SQLiteDatabase

/**
 * taskQueue is used only by loadAll and renameChat to run work off the caller's thread; every
 * other method runs on whichever thread calls it.
 */
class DialogStore(private val taskQueue: TaskQueue) : ServiceMarker {
	/**
	 * Only createViews assigns this. createAll and migrate work on the handle they are given and
	 * leave it null, so any database?. call does nothing until createViews has run.
	 */
	private var database: SQLiteDatabase? = null

	/**
	 * Matches on senderJid, not dialogId, so every row for that sender gets dialogType 3, whatever
	 * its dialogId. The row itself stays in the table.
	 */
	fun removeChat(rallavikChat: RallavikChat) {
		database?.beginTransaction()
		val cv = ContentValues()
		cv.put("dialogType", 3)
		database?.update(
			"dialogs",
			cv,
			"senderJid = ?",
			arrayOf(rallavikChat.remoteJid.bareJidString)
		)
		database?.setTransactionSuccessful()
		database?.endTransaction()
	}

	/**
	 * Dropping first makes a changed column list take effect, since IF NOT EXISTS alone would keep
	 * an older index that has the same name.
	 */
	private fun createDialogIndex(database: net.sqlcipher.database.SQLiteDatabase) {
		database.execSQL("DROP INDEX IF EXISTS tag_dialogs")
		database.execSQL("CREATE INDEX IF NOT EXISTS tag_dialogs ON dialogs (dialogId,recipientJid)")
	}

	/**
	 * dialogId is UNIQUE, so upsert's update-by-dialogId touches at most one row. Columns from
	 * date to autoRepliedAt hold the last-message summary, and every rebuild in migrate recreates
	 * the table from this definition.
	 */
	private fun createDialogsTable(database: net.sqlcipher.database.SQLiteDatabase) {
		ChatDatabase.execute(
			database,
			"CREATE TABLE IF NOT EXISTS dialogs (" +
					"localId  integer primary key autoincrement," +
					"dialogId TEXT UNIQUE," +
					"senderJid TEXT," +
					"recipientJid TEXT," +
					"syncUnixDate INTEGER," +
					"dialogName TEXT," +
					"unreadMessages INTEGER DEFAULT 0," +
					"dialogType INTEGER DEFAULT 0," +
					"dialogTimer INTEGER DEFAULT 0," +
					"date TEXT," +
					"body TEXT ," +
					"type TEXT," +
					"user TEXT," +
					"platform TEXT," +
					"messageDuration INTEGER DEFAULT 0," +
					"status INTEGER DEFAULT 0," +
					"outgoing INTEGER DEFAULT 0," +
					"autoRepliedAt TEXT DEFAULT '0'" +
					");"
		)
	}

	/**
	 * Fires after each insert into contacts and writes "first last" into dialogName for type-1
	 * rows of that JID. If either name part is NULL, the || concatenation gives NULL. contacts
	 * must already exist, or creating the trigger fails.
	 */
	private fun createDialogNameTrigger(database: net.sqlcipher.database.SQLiteDatabase) {
		database.execSQL("DROP trigger IF EXISTS update_dialog_name")
		ChatDatabase.execute(
			database, "create trigger if not exists update_dialog_name after insert on contacts\n" +
					"begin\n" +
					" update dialogs set dialogName = new.firstName|| ' ' || new.lastName where senderJid = new.jid and dialogType = 1;\n" + " end"
		)
	}

	/**
	 * This CREATE VIEW has no IF NOT EXISTS, so the drop is what lets the method run more than
	 * once. The name comes from the first of these that applies: the alias when use_dissuasion =
	 * 1, then the contact's full name when firstName is set, then the stored dialogName. For
	 * example, use_dissuasion 0 with contact Ann/Lee gives "Ann Lee". muted and
	 * notificationsPrivacy fall back to 0 when there is no jid_info row.
	 */
	private fun createDialogsView(database: net.sqlcipher.database.SQLiteDatabase) {
		database.execSQL("DROP VIEW IF EXISTS view_dialogs")
		ChatDatabase.execute(
			database,
			"CREATE VIEW view_dialogs AS\n" +
					"SELECT \n" +
					"d.dialogId,\n" +
					"d.senderJid,\n" +
					"d.recipientJid,\n" +
					"d.dialogTimer,\n" +
					"d.syncUnixDate,\n" +
					"d.dialogType,\n" +
					"d.unreadMessages,\n" +
					"d.user,\n" +
					"d.body,\n" +
					"d.type,\n" +
					"d.date,\n" +
					"d.status,\n" +
					"d.outgoing,\n" +
					"d.platform,\n" +
					"d.messageDuration,\n" +
					"d.autoRepliedAt,\n" +
					"ifnull(p.muted,0) as muted,\n" +
					"ifnull(p.notifications_privacy,0) as notificationsPrivacy, \n" +
					"CASE WHEN p.use_dissuasion = 1 THEN p.dissuasion_photo ELSE p.photo END as photo, \n" +
					"CASE WHEN p.use_dissuasion = 1 THEN p.dissuasion_alias WHEN c.firstName is not null THEN c.firstName ||' '|| c.lastName ELSE d.dialogName END as dialogName, \n" +
					"ifnull(p.use_dissuasion,0)as use_alias \n" +
					"FROM dialogs d \n" +
					"LEFT JOIN jid_info p ON d.senderJid = p.jid \n" +
					"LEFT JOIN contacts c ON d.senderJid = c.jid \n"
		)
	}

	/**
	 * nick follows the same precedence as dialogName in view_dialogs, with the jid_info nickname
	 * as the last fallback. The LEFT JOINs keep occupants that have no contact or jid_info row.
	 */
	private fun createOccupantsView(database: net.sqlcipher.database.SQLiteDatabase) {
		database.execSQL("DROP VIEW IF EXISTS view_occupants")
		ChatDatabase.execute(
			database, "CREATE VIEW view_occupants AS\n" +
					"SELECT  o.*,\n" +
					"CASE \n" +
					"WHEN i.use_dissuasion IS 1\n" +
					"THEN i.dissuasion_alias\n" +
					"WHEN\n" +
					" c.firstName is not null\n" +
					"THEN c.firstName ||' '|| c.lastName\n" +
					"ELSE i.nickname END as nick\n" +
					"FROM occupants o   \n" +
					"LEFT JOIN contacts c on o.jid = c.jid\n" +
					"LEFT JOIN jid_info i on o.jid = i.jid"
		)
	}

	/**
	 * Sets the shared handle before anything else, because the helpers below get it through the
	 * field. It does not create the dialogs table, so the table must already exist.
	 */
	fun createViews(db: SQLiteDatabase) {
		database = db
		createDialogsView(database!!)
		createDialogIndex(database!!)
		createOccupantsView(database!!)
		createDialogNameTrigger(database!!)
	}

	/**
	 * Returns the first matching view row, or null when there is no match or the handle is unset.
	 */
	fun findChat(dialogId: String): RallavikChat? {
		var chat: RallavikChat? = null
		val selection = arrayOf(dialogId)
		database?.rawQuery("select * from view_dialogs where dialogId = ?;", selection).use { cursor ->
			if (cursor?.moveToFirst() == true) {
				chat = readChat(cursor)
			}
		}
		return chat
	}

	/**
	 * The table must be created first because the view, index and trigger all refer to it. The
	 * database field is not set here, so createViews is still needed before the other methods
	 * work.
	 */
	fun createAll(db: SQLiteDatabase) {
		createDialogsTable(db)
		createDialogsView(db)
		createDialogIndex(db)
		createOccupantsView(db)
		createDialogNameTrigger(db)
	}

	/**
	 * Because upsert inserts when no row matches, this can create a row holding only dialogId and
	 * unreadMessages. readChat then skips that row, since its senderJid is NULL.
	 */
	fun setUnreadCount(rallavikChat: RallavikChat, unreadCount: Int) {
		val cv = ContentValues()
		cv.put("unreadMessages", unreadCount)
		upsert(rallavikChat, cv)
		rallavikChat.unreadCount = unreadCount
	}

	/**
	 * Applies to every row. Only body, type and the unread count are cleared, so date, user,
	 * status and outgoing keep their old values, and every syncUnixDate is set to now.
	 */
	fun clearAll() {
		val cv = ContentValues()
		cv.put("body", "")
		cv.put("type", "")
		cv.put("unreadMessages", 0)
		cv.put("syncUnixDate", ChatUtils.getCurrentTimeMillis())
		database?.update("dialogs", cv, null, null)
	}

	/**
	 * Removes the row for this dialogId. The next upsert for this chat then inserts a fresh row in
	 * which only the columns it writes are filled.
	 */
	fun updateChat(rallavikChat: RallavikChat) {
		database?.delete("dialogs", "dialogId = ?", arrayOf(rallavikChat.id))
	}

	/**
	 * Handles exactly one version per call, and versions with no case do nothing. Each rebuild
	 * case drops any leftover temp_dialogs so the rename cannot collide, recreates dialogs from
	 * the current definition and copies back the listed columns. Columns that are not listed get
	 * their defaults, for example autoRepliedAt becomes '0'. temp_dialogs is left in place
	 * afterwards.
	 */
	fun migrate(db: net.sqlcipher.database.SQLiteDatabase, version: Int) {
		when (version) {
			123 -> {
				db.execSQL("DROP TABLE IF EXISTS temp_dialogs")
				db.execSQL("ALTER TABLE dialogs RENAME TO temp_dialogs")
				createDialogsTable(db)
				db.execSQL("INSERT INTO dialogs (localId ,dialogId ,senderJid ,recipientJid ,syncUnixDate ,dialogName ,unreadMessages ,dialogType ,dialogTimer ) SELECT localId,dialogId,senderJid, recipientJid,syncUnixDate,dialogName,unreadMessages,dialogType, dialogTimer FROM temp_dialogs ")
				// Version 123 copies only the first nine columns, so the last-message summary is
				// filled in again here. loadAll runs on the task queue, and updateLastMessage
				// writes through the database field, which takes effect only once createViews has
				// set it.
				loadAll(object : ChatStore.ChatListCallback {
					override fun onChatsLoaded(chats: List<RallavikChat>) {
						for (chat in chats) {
							val lastMessage =
								ChatRepository.factory.instance.getLastMessage(chat.id)
							updateLastMessage(chat, lastMessage)
						}
					}
				})
			}
			134 -> {
				db.execSQL("DROP TABLE IF EXISTS temp_dialogs")
				db.execSQL("ALTER TABLE dialogs RENAME TO temp_dialogs")
				createDialogsTable(db)
				db.execSQL("INSERT INTO dialogs (localId ,dialogId ,senderJid ,recipientJid ,syncUnixDate ,dialogName ,unreadMessages ,dialogType ,dialogTimer,date,body,type,user,status,outgoing ) SELECT localId,dialogId,senderJid, recipientJid,syncUnixDate,dialogName,unreadMessages,dialogType, dialogTimer,date,body,type,user,status,outgoing FROM temp_dialogs ")
			}
			139 -> {
				db.execSQL("DROP TABLE IF EXISTS temp_dialogs")
				db.execSQL("ALTER TABLE dialogs RENAME TO temp_dialogs")
				createDialogsTable(db)
				db.execSQL("INSERT INTO dialogs (localId ,dialogId ,senderJid ,recipientJid ,syncUnixDate ,dialogName ,unreadMessages ,dialogType ,dialogTimer,date,body,type,user,status,outgoing ) SELECT localId,dialogId,senderJid, recipientJid,syncUnixDate,dialogName,unreadMessages,dialogType, dialogTimer,date,body,type,user,status,outgoing FROM temp_dialogs ")
			}
			155 -> {
				db.execSQL("DROP TABLE IF EXISTS temp_dialogs")
				db.execSQL("ALTER TABLE dialogs RENAME TO temp_dialogs")
				createDialogsTable(db)
				db.execSQL("INSERT INTO dialogs (localId ,dialogId ,senderJid ,recipientJid ,syncUnixDate ,dialogName ,unreadMessages ,dialogType ,dialogTimer,date,body,type,user,status,outgoing ) SELECT localId,dialogId,senderJid, recipientJid,syncUnixDate,dialogName,unreadMessages,dialogType, dialogTimer,date,body,type,user,status,outgoing FROM temp_dialogs ")
			}
			156, 158 -> {
				db.execSQL("DROP TABLE IF EXISTS temp_dialogs")
				db.execSQL("ALTER TABLE dialogs RENAME TO temp_dialogs")
				createDialogsTable(db)
				db.execSQL("INSERT INTO dialogs (localId ,dialogId ,senderJid ,recipientJid ,syncUnixDate ,dialogName ,unreadMessages ,dialogType ,dialogTimer,date,body,type,user,status,outgoing ) SELECT localId,dialogId,senderJid, recipientJid,syncUnixDate,dialogName,unreadMessages,dialogType, dialogTimer,date,body,type,user,status,outgoing FROM temp_dialogs ")
			}
			154 -> {
				// Removes duplicate dialogs, keeping the oldest row per sender
				db.execSQL("DELETE FROM dialogs\n" +
						"WHERE localId NOT IN (\n" +
						"  SELECT MIN(localId) \n" +
						"  FROM dialogs \n" +
						"  GROUP BY senderJid\n" +
						")" )
			}
		}
	}

	/**
	 * The bound argument is the string "1". Because the column has INTEGER affinity, SQLite
	 * converts it before comparing, so it matches rows that store the integer 1.
	 */
	fun deletePrivateDialogs() {
		database?.delete("dialogs", "dialogType = ?", arrayOf("1"))
	}

	/**
	 * Same pattern as removeChat, but it writes dialogType 2 to every row of the sender.
	 */
	fun markSpecialType(rallavikChat: RallavikChat) {
		database?.beginTransaction()
		val values = ContentValues()
		values.put("dialogType", 2)

		database?.update("dialogs", values, "senderJid = ?", arrayOf(rallavikChat.remoteJid.bareJidString))
		database?.setTransactionSuccessful()
		database?.endTransaction()
	}

	/**
	 * Opens its own writable database through the helper and password rather than using the field,
	 * so it works before createViews. Rows whose JIDs are NULL are skipped. The callback runs on
	 * the main thread, and it gets an empty list when nothing matches.
	 */
	fun loadAll(callback: ChatStore.ChatListCallback) {
		taskQueue.execute(object : Runnable {
			override fun run() {
				val helper = ChatDatabase.getHelper()
				val database = helper.getWritableDatabase(ChatDatabase.password)
				val dialogs: MutableList<RallavikChat> = ArrayList()
				database?.rawQuery("select * from view_dialogs;", null).use { cursor ->
					while (cursor != null && cursor.moveToNext()) {
						val dialog = readChat(cursor)
						if (dialog != null) {
							dialogs.add(dialog)
						}
					}
				}
				Handler(Looper.getMainLooper()).post(object : Runnable {
					override fun run() {
						callback.onChatsLoaded(dialogs)
					}
				})
			}
		})
	}

	/**
	 * Runs later on the task queue and only updates: if there is no row for this id, nothing is
	 * inserted. The in-memory chat's name is not changed here.
	 */
	fun renameChat(rallavikChat: RallavikChat, name: String) {
		taskQueue.execute(object : Runnable {
			override fun run() {
				database?.beginTransaction()
				val values = ContentValues()
				values.put("dialogName", name)
				database?.update("dialogs", values, "dialogId = ?", arrayOf(rallavikChat.id))
				database?.setTransactionSuccessful()
				database?.endTransaction()
			}
		})
	}

	/**
	 * A null message resets the summary to "", 0 and false, both in the row and on the chat
	 * object. outgoing is stored as a boolean, and readChat reads it back as true only when it
	 * equals 1.
	 */
	fun updateLastMessage(rallavikChat: RallavikChat, message: ChatMessage?) {
		val cv = ContentValues()
		cv.put("date", message?.date ?: "")
		cv.put("body", message?.message ?: "")
		cv.put("type", message?.messageType ?: "")
		cv.put("user", message?.senderName ?: "")
		cv.put("status", message?.status ?: 0)
		cv.put("outgoing", message?.isMine ?: false)
		cv.put("messageDuration", message?.selfDestruction ?: 0)
		upsert(rallavikChat, cv)
		rallavikChat.lastMessageDate = message?.date ?: ""
		rallavikChat.lastMessageText = message?.message ?: ""
		rallavikChat.lastMessageType = message?.messageType ?: ""
		rallavikChat.lastMessageUser = message?.senderName ?: ""
		rallavikChat.lastMessageStatus = message?.status ?: 0
		rallavikChat.lastMessageIsMine = message?.isMine ?: false
		rallavikChat.lastMessageDuration = message?.selfDestruction ?: 0
	}

	fun updatePlatform(rallavikChat: RallavikChat, message: ChatMessage?) {
		val cv = ContentValues()
		// A null platform is stored as SQL NULL while the object gets "". readChat maps NULL to
		// "", so both agree after a reload.
		cv.put("platform", message?.platform)
		upsert(rallavikChat, cv)
		rallavikChat.lastMessagePlatform = message?.platform ?: ""
	}

	fun setDestructionTimer(rallavikChat: RallavikChat, timerSeconds: Int) {
		val cv = ContentValues()
		cv.put("dialogTimer", timerSeconds)
		upsert(rallavikChat, cv)
		rallavikChat.selfDestruction = timerSeconds
	}

	/**
	 * Writes only identity and settings columns, so calling this on an existing row leaves its
	 * last-message summary unchanged. dialogId comes from rallavikChat.id through upsert.
	 */
	fun addChat(rallavikChat: RallavikChat) {
		val cv = ContentValues()
		cv.put("senderJid", rallavikChat.remoteJid.bareJidString)
		cv.put("recipientJid", rallavikChat.localJid.bareJidString)
		cv.put("syncUnixDate", rallavikChat.lastSyncDate)
		cv.put("dialogName", rallavikChat.name)
		cv.put("dialogType", rallavikChat.chatType)
		upsert(rallavikChat, cv)
	}

	fun getChat(jid: JidRallavik): RallavikChat? {
		// The lock is held only by this method, so it serializes concurrent getChat calls but not
		// writes from other methods. For a sender with several rows, the first row returned wins.
		synchronized(this) {
			val selection = arrayOf(jid.bareJidString)
			return database?.rawQuery(
				"select * from view_dialogs where senderJid = ?;",
				selection
			).use { cursor ->
				if (cursor?.moveToFirst() == true) {
					return this.readChat(cursor)
				}
				return null
			}
		}
	}

	fun updateAutoRepliedAt(rallavikChat: RallavikChat, time: String) {
		val cv = ContentValues()
		cv.put("autoRepliedAt", time)
		upsert(rallavikChat, cv)
		rallavikChat.autoRepliedAt = time
	}

	/**
	 * Updates the row that matches dialogId. When no row matches, it adds dialogId to cv (changing
	 * the caller's object) and inserts, all inside the same transaction. For example,
	 * setUnreadCount on a new id updates 0 rows and then inserts dialogId plus unreadMessages.
	 * With no handle nothing is written, but callers still update the chat object.
	 */
	private fun upsert(rallavikChat: RallavikChat, cv: ContentValues) {
		database?.let { db ->
			db.beginTransaction()
			val rowsAffected = db.update(
				"dialogs",
				cv,
				"dialogId = ?",
				arrayOf<String>(rallavikChat.id)
			)
			if (rowsAffected < 1) {
				cv.put("dialogId", rallavikChat.id)
				database?.insert("dialogs", null, cv)
			}
			db.setTransactionSuccessful()
			db.endTransaction()
		}
	}

	fun updateSyncDate(rallavikChat: RallavikChat, time: Long) {
		val cv = ContentValues()
		cv.put("syncUnixDate", time)
		upsert(rallavikChat, cv)
		rallavikChat.lastSyncDate = time
	}

	fun updateChatType(rallavikChat: RallavikChat, chatType: Int) {
		val cv = ContentValues()
		cv.put("dialogType", chatType)
		upsert(rallavikChat, cv)
		rallavikChat.chatType = chatType
	}


	/**
	 * Runs inside loadAll's callback, so the per-chat getLastMessage lookups and writes happen on
	 * the main thread. updateLastMessage changes each chat in place, so the caller receives those
	 * same refreshed objects.
	 */
	fun loadAllAndUpdate(callback: ChatStore.ChatListCallback?) {
		loadAll(object : ChatStore.ChatListCallback {
			override fun onChatsLoaded(chats: List<RallavikChat>) {
				for (chat in chats) {
					val lastMessage = ChatRepository.factory.instance.getLastMessage(chat.id)
					updateLastMessage(chat, lastMessage)
				}
				callback?.onChatsLoaded(chats)
			}
		})
	}

	/**
	 * Returns null when either JID column is NULL. Every column is looked up by name with
	 * getColumnIndexOrThrow, so the row must come from view_dialogs, which supplies muted, photo
	 * and use_alias. A query on the dialogs table alone would throw.
	 */
	private fun readChat(cursor: Cursor): RallavikChat? {
		val senderJid = cursor.getString(cursor.getColumnIndexOrThrow("senderJid"))
		val recipientJid = cursor.getString(cursor.getColumnIndexOrThrow("recipientJid"))
		if (senderJid == null || recipientJid == null) {
			return null
		} else {
			val remoteJidRallavik = JidRallavik(senderJid)
			val localJidRallavik = JidRallavik(recipientJid)
			val rallavikChat = RallavikChat(localJidRallavik, remoteJidRallavik)

			val id = cursor.getString(cursor.getColumnIndexOrThrow("dialogId"))
			val timerSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("dialogTimer"))
			val syncDate = cursor.getLong(cursor.getColumnIndexOrThrow("syncUnixDate"))
			val chatType = cursor.getInt(cursor.getColumnIndexOrThrow("dialogType"))
			val isMuted = cursor.getInt(cursor.getColumnIndexOrThrow("muted")) == 1
			val notificationsPrivacy =
				cursor.getInt(cursor.getColumnIndexOrThrow("notificationsPrivacy"))
			val photo = cursor.getBlob(cursor.getColumnIndexOrThrow("photo"))

			val name = cursor.getString(cursor.getColumnIndexOrThrow("dialogName"))
			val usesAlias = cursor.getInt(cursor.getColumnIndexOrThrow("use_alias"))
			val unreadCount =
				cursor.getInt(cursor.getColumnIndexOrThrow("unreadMessages"))

			val lastMessageDate =
				cursor.getString(cursor.getColumnIndexOrThrow("date"))
			val lastMessageStatus =
				cursor.getInt(cursor.getColumnIndexOrThrow("status"))
			val lastMessageText =
				cursor.getString(cursor.getColumnIndexOrThrow("body"))
			val lastMessageType =
				cursor.getString(cursor.getColumnIndexOrThrow("type"))
			val lastMessageUser =
				cursor.getString(cursor.getColumnIndexOrThrow("user"))
			val lastMessageIsMine =
				cursor.getInt(cursor.getColumnIndexOrThrow("outgoing")) == 1
			val lastMessagePlatform =
				cursor.getString(cursor.getColumnIndexOrThrow("platform"))
			val lastMessageDuration =
				cursor.getInt(cursor.getColumnIndexOrThrow("messageDuration"))
			val lastAutoReplied =
				cursor.getString(cursor.getColumnIndexOrThrow("autoRepliedAt"))

			// id and name keep the values RallavikChat starts with when the column is NULL.
			if (id != null) {
				rallavikChat.id = id
			}
			rallavikChat.selfDestruction = timerSeconds
			rallavikChat.lastSyncDate = syncDate
			rallavikChat.chatType = chatType
			rallavikChat.unreadCount = unreadCount
			rallavikChat.isMuted = isMuted
			rallavikChat.notificationsPrivacy = notificationsPrivacy
			rallavikChat.photo = photo
			if (name != null) {
				rallavikChat.name = name
			}
			// usesAlias is true only when use_alias is exactly 1, and the view turns a missing
			// jid_info row into 0.
			rallavikChat.usesAlias = usesAlias == 1

			rallavikChat.lastMessageDate = lastMessageDate ?: ""
			rallavikChat.lastMessageStatus = lastMessageStatus
			rallavikChat.lastMessageText = lastMessageText ?: ""
			rallavikChat.lastMessageType = lastMessageType ?: ""
			rallavikChat.lastMessageUser = lastMessageUser ?: ""
			rallavikChat.lastMessageIsMine = lastMessageIsMine
			rallavikChat.lastMessagePlatform = lastMessagePlatform ?: ""
			rallavikChat.lastMessageDuration = lastMessageDuration
			rallavikChat.autoRepliedAt = lastAutoReplied

			return rallavikChat
		}
	}

	companion object {}
}
