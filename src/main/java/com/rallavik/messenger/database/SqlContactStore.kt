/*
 * Stores contacts in the SQLCipher-encrypted "contacts" table and reads them back through
 * view_contacts, which left-joins each contact with its jid_info row. Every read path (getContact,
 * loadContact, loadAllContacts, loadContacts) turns view rows into Contact2 objects through
 * readContact. addContact runs its lookup on the task queue and then either updates the row in
 * place or enqueues an insert, and that insert posts UpdateRoster. For schema setup,
 * createContactsTable must run before createSchema, because createSchema builds the jid index on
 * that table along with the view.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.util.Log
import com.rallavik.messenger.cache.ContactCache
import com.rallavik.messenger.contacts.events.UpdateRoster
import com.rallavik.messenger.contacts.model.Contact2
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.JidRallavik
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.greenrobot.eventbus.EventBus

/**
 * Contact rows live in the encrypted chat database. Writes made through enqueue run on the task
 * queue, while getContact, updateContact, evictContact and loadContacts run on the
 * caller's thread.
 */
class SqlContactStore(private val queue: TaskQueue) : ServiceMarker, ContactCache {

    /**
     * Column names match the schema in createContactsTable, except in_roster, which only exists in
     * view_contacts through jid_info and is only read.
     */
    companion object {
        private val COLUMN_ID = "id"
        private val COLUMN_JID = "jid"
        private val COLUMN_SUB = "subscription"
        private val COLUMN_FIRST_NAME = "firstName"
        private val COLUMN_LAST_NAME = "lastName"
        private val COLUMN_EMAIL = "email"
        private val COLUMN_MOBILE = "mobilePhone"
        private val COLUMN_VALIDATE = "validate"
        private val COLUMN_IN_ROSTER = "in_roster"

        val TABLE_CONTACTS = "contacts"
    }


    /**
     * The id column receives contact.version, while subscription and validate take their table
     * defaults ('' and 1), so a newly inserted contact is never reported as blocked.
     */
    private fun insertContact(contact: Contact2) {
        queue.enqueue {
            val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)
            val values = ContentValues().apply {
                put(COLUMN_ID, contact.version)
                put(COLUMN_JID, contact.jid.bareJidString)
                put(COLUMN_FIRST_NAME, contact.firstName)
                put(COLUMN_LAST_NAME, contact.lastName)
                put(COLUMN_EMAIL, contact.email)
                put(COLUMN_MOBILE, contact.phone)
            }
            // jid is UNIQUE, so a second row for the same jid is not added; addContact only
            // reaches this after loadContact found no row for the bare jid.
            db.insert(TABLE_CONTACTS, null, values)

            // Posted from the queue thread once the insert call has run; removeContact,
            // updateContact and evictContact post no such event.
            EventBus.getDefault().post(UpdateRoster())
        }
    }

    /**
     * Runs on the queue and deletes by exact jid text; a jid with no row deletes nothing.
     */
    override fun removeContact(jid: String) {
        queue.enqueue {
            val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)

            db.delete(TABLE_CONTACTS, "$COLUMN_JID = ?", arrayOf(jid))
        }
    }

    /**
     * Synchronous lookup; it returns null both when no row matches and when readContact rejects
     * the stored jid.
     */
    override fun getContact(jid: String): Contact2? {
        val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)

        val cursor = db.rawQuery("select * from view_contacts where jid = ?;", arrayOf(jid))
        var contact: Contact2? = null

        if (cursor.moveToFirst())
            contact = readContact(cursor)

        cursor.close()

        return contact
    }

    /**
     * Matches on the bare jid and changes only the name, email and phone columns, leaving id and
     * validate as they were; with no matching row nothing is written and nothing is inserted.
     */
    override fun updateContact(contact: Contact2) {
        val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)

        val values = ContentValues().apply {
            put(COLUMN_FIRST_NAME, contact.firstName)
            put(COLUMN_LAST_NAME, contact.lastName)
            put(COLUMN_EMAIL, contact.email)
            put(COLUMN_MOBILE, contact.phone)
        }

        db.update(TABLE_CONTACTS, values, "$COLUMN_JID = ?", arrayOf(contact.jid.bareJidString))
    }

    // Updates the stored contact if it exists, otherwise inserts it.
    override fun addContact(contact: Contact2) {
        // The callback runs inside the queued task, so updateContact executes on the queue thread,
        // while insertContact queues another task. An evicted contact is still found here and is
        // updated rather than reinserted, so its validate stays 0.
        loadContact(contact.jid.bareJidString, object : ContactCache.ContactCallback {
            override fun onContactLoaded(loadedContact: Contact2) {
                updateContact(contact)
            }

            override fun onDataNotAvailable() {
                insertContact(contact)
            }
        })
    }

    /**
     * Marks the row rather than deleting it; the contact stays visible to every query, and
     * readContact reports it as blocked.
     */
    override fun evictContact(jid: String) {
        val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)

        val values = ContentValues().apply {
            put(COLUMN_VALIDATE, 0)
        }

        db.update(TABLE_CONTACTS, values, "$COLUMN_JID = ?", arrayOf(jid))
    }

    /**
     * The callback runs on the queue thread, not the main thread, unlike loadAllContacts.
     */
    override fun loadContact(jid: String, callback: ContactCache.ContactCallback) {
        // The query and the callback share one queued task, so calls made from the callback run in
        // order with later queued writes.
        queue.enqueue {
            val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)

            val cursor = db.rawQuery("select * from view_contacts where jid = ?;", arrayOf(jid))
            var contact: Contact2? = null

            if (cursor.moveToFirst())
                contact = readContact(cursor)

            cursor.close()

            if (contact != null)
                callback.onContactLoaded(contact)
            else
                callback.onDataNotAvailable()
        }
    }

    /**
     * Reads the whole view sorted by firstName ignoring case, skipping rows readContact rejects;
     * an empty list is still delivered through onContactsLoaded, never onDataNotAvailable.
     */
    override fun loadAllContacts(callback: ContactCache.ContactsCallback) {
        queue.enqueue {
            val contacts = arrayListOf<Contact2>()

            val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)
            val cursor = db.rawQuery("select * from view_contacts order by firstName COLLATE NOCASE asc;", null)

            // On an empty result isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val contact = readContact(cursor)
                if (contact != null)
                    contacts.add(contact)
                cursor.moveToNext()
            }
            cursor.close()

            ChatUtils.postDelayedOnMainThread(Runnable {
                callback.onContactsLoaded(contacts)
            })
        }
    }

    /**
     * Returns contacts that are not occupants of the given dialog: with occupants A and B for that
     * id and contacts A, B and C, only C is delivered. Runs on the caller's thread, and an empty
     * result calls onDataNotAvailable.
     */
    override fun loadContacts(mDialogId: String, callback: ContactCache.ContactsCallback) {
        val db = ChatDatabase.Helper.getWritableDatabase(ChatDatabase.password)

        val contacts = arrayListOf<Contact2>()

        val cursor = db.rawQuery("select * from view_contacts  " +
                "WHERE jid NOT IN (SELECT jid FROM occupants where id = ?) " +
                "order by firstName COLLATE NOCASE asc", arrayOf(mDialogId))

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val contact = readContact(cursor)
            if (contact != null)
                contacts.add(contact)
            cursor.moveToNext()
        }

        cursor.close()

        if (contacts.isEmpty())
            callback.onDataNotAvailable()
        else
            callback.onContactsLoaded(contacts)
    }

    // Builds a contact from the current row of view_contacts; returns null when the jid is missing or invalid.
    private fun readContact(cursor: Cursor): Contact2? {
        // A null jid yields null, and so does a jid whose JidRallavik constructor throws the caught
        // exception.
        val jid = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_JID)) ?: return null

        // The outer catch covers only an invalid jid, which makes the whole row null.
        try {
            val contact = Contact2(JidRallavik(jid))

            // A missing view column makes getColumnIndexOrThrow throw IllegalArgumentException;
            // the contact is still returned, keeping the fields set before the failure and
            // defaults for the rest.
            try {
                // id is NOT NULL, and a non-numeric value throws NumberFormatException, a subclass
                // of IllegalArgumentException, so the inner catch handles it.
                contact.version = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)).toInt()
                contact.firstName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_NAME)) ?: ""
                contact.lastName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_NAME)) ?: ""
                // nick, status and the later jid_info columns are null when no jid_info row
                // exists, which the elvis operators turn into empty strings.
                contact.title = cursor.getString(cursor.getColumnIndexOrThrow("nick")) ?: ""
                contact.status = cursor.getString(cursor.getColumnIndexOrThrow("status")) ?: ""
                contact.mobilePhone = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MOBILE)) ?: ""
                contact.emailAddress = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EMAIL)) ?: ""
                // A NULL in_roster reads as 0 through getInt, so a contact without a jid_info row
                // is not dirty.
                contact.dirty = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IN_ROSTER)) == 1)
                // validate is 0 only after evictContact, because inserts default it to 1.
                contact.blocked = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VALIDATE)) == 0)
                contact.nicknameEnabled = (cursor.getInt(cursor.getColumnIndexOrThrow("use_dissuasion")) == 1)
                val dissuasionAlias = cursor.getString(cursor.getColumnIndexOrThrow("dissuasion_alias"))
                val dissuasionEmail = cursor.getString(cursor.getColumnIndexOrThrow("dissuasion_email"))
                val dissuasionPhone = cursor.getString(cursor.getColumnIndexOrThrow("dissuasion_phone"))
                val accessCode = cursor.getString(cursor.getColumnIndexOrThrow("access_code"))
                val channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"))
                contact.nickname = dissuasionAlias ?: ""
                contact.organization = dissuasionPhone ?: ""
                contact.officePhone = dissuasionEmail ?: ""
                // "42" gives 42, while null or a non-numeric value such as "abc" gives 0.
                contact.userId = accessCode?.toIntOrNull() ?: 0
                contact.username = channel ?: ""
                contact.thumbnail = cursor.getBlob(cursor.getColumnIndexOrThrow("dissuasion_photo"))
                // photo in the view already holds dissuasion_photo when use_dissuasion is true,
                // and p.photo otherwise.
                contact.avatar = cursor.getBlob(cursor.getColumnIndexOrThrow("photo"))
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                Log.e("SQLite", e.message!!)
            }

            return contact
        } catch (e: org.jxmpp.stringprep.XmppStringprepException) {
            return null
        }

    }

    /**
     * localId is the row key, id stores contact.version, and mobilePhone has no default, so every
     * insert must supply it.
     */
    fun createContactsTable(db: SQLiteDatabase) {

        db.execSQL("CREATE TABLE IF NOT EXISTS  " + TABLE_CONTACTS + "\n" +
                "                (localId  integer primary key autoincrement,\n" +
                "                id integer NOT NULL,\n" +
                "                jid TEXT UNIQUE NOT NULL,\n" +
                "                subscription TEXT NOT NULL DEFAULT '',\n" +
                "                firstName TEXT NOT NULL DEFAULT '',\n" +
                "                lastName TEXT NOT NULL DEFAULT '',\n" +
                "                email TEXT NOT NULL DEFAULT '',\n" +
                "                mobilePhone TEXT NOT NULL,\n" +
                "                validate INTEGER NOT NULL DEFAULT 1 );")
    }


    /**
     * The view is dropped and rebuilt on every call, so its columns follow the SQL below even when
     * the view already exists.
     */
    fun createSchema(db: SQLiteDatabase) {
        recreateContactView(db)
        createJidIndex(db)
    }

    fun upgradeSchema(db: SQLiteDatabase, oldVersion: Int) {

    }

    private fun createJidIndex(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS tag_contacts ON $TABLE_CONTACTS ($COLUMN_JID)")
    }

    /**
     * The LEFT JOIN keeps contacts that have no jid_info row and returns NULL for every joined
     * column of those contacts.
     */
    private fun recreateContactView(db: SQLiteDatabase) {
        db.execSQL("DROP VIEW IF EXISTS view_contacts")

        ChatDatabase.executeStatement(db, "CREATE VIEW view_contacts AS\n" +
                " SELECT c.*,\n" +
                " CASE WHEN p.use_dissuasion\n" +
                " THEN p.dissuasion_photo \n" +
                " ELSE p.photo \n" +
                " END as photo, p.nickname as nick,\n" +
                " p.muted,\n" +
                " p.notifications_privacy,\n" +
                " p.use_dissuasion,\n" +
                " p.dissuasion_alias,\n" +
                " p.dissuasion_photo,\n" +
                " p.dissuasion_email,\n" +
                " p.dissuasion_phone,\n" +
                " p.dissuasion_ringtone,\n" +
                " p.access_code,\n" +
                " p.channel,\n" +
                " p.in_roster,\n" +
                " p.status\n" +
                " FROM $TABLE_CONTACTS c \n" +
                " LEFT JOIN (\n" +
                " SELECT jid,use_dissuasion,muted,notifications_privacy,photo,nickname,status,in_roster,\n" +
                " dissuasion_photo,dissuasion_alias,dissuasion_photo,dissuasion_email,dissuasion_phone,dissuasion_ringtone,access_code,channel" +
                " from jid_info) p ON (c.jid = p.jid)")
    }

}
