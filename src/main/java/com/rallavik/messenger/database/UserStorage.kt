/*
 * Stores the signed-in account's profile, per-jid keys and license and addon data in four
 * encrypted SQLite tables, where profile, license and addon each accept only the row with lid 0.
 * onCreate builds the tables and onUpgrade either re-runs that at version 8 or rebuilds profile at
 * version 124. Every read and write fetches the database from the DatabaseHelper singleton,
 * through getDatabase or through getWritableDatabase with the stored password. Writes follow a
 * check-then-update-or-insert pattern, and AccountInfo fields map onto profile columns with the
 * same pairing in saveProfile, updateProfile and readProfile, so those three must change together.
 * Getters return -1, 0 or an empty string when their table has no row.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import android.database.Cursor
import com.rallavik.messenger.events.ChatEventSource
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.JidRallavik
import net.sqlcipher.database.SQLiteDatabase

class UserStorage(queue: TaskQueue) : ServiceMarker, ChatEventSource {

    /**
     * Columns that subscribe asks for; readProfile looks each one up by name, so order does not
     * matter, but a name it reads that is missing here makes getColumnIndexOrThrow throw.
     */
    private val profileColumns = arrayOf("id", "jid", "firstName", "lastName", "fullName", "email", "nickName", "status", "mobilePhone", "birthdate", "photo", "photoHash", "login", "facebookId", "twitterId", "userToken")

    fun onDowngrade(db: SQLiteDatabase) {
    }

    override fun onCreate(db: SQLiteDatabase) {
        createProfileTable(db)
        createUserKeysTable(db)
        createLicenseTable(db)
        createAddonTable(db)
    }

    /**
     * Version 8 re-runs onCreate, and since every statement uses IF NOT EXISTS, existing tables
     * and data are kept.
     */
    override fun onUpgrade(db: SQLiteDatabase, version: Int) {

        if (version == 8) {
            onCreate(db)
        }

        if (version == 124) {

            // Dropping any leftover temp_profile first keeps the rename below from failing when an
            // earlier rebuild stopped partway.
            DatabaseHelper.dropTable(db, "temp_profile")

            db.execSQL("ALTER TABLE profile RENAME TO temp_profile")
            createProfileTable(db)
            // Copies the old rows with ifnull turning missing values into 0 or an empty string;
            // birthdate is not in the column list, so it is null in the rebuilt table.
            db.execSQL("INSERT INTO profile (lid,id,jid,firstName ,lastName ,fullName ,email ,nickName ,status ,photo ,photoHash ,mobilePhone ,login ,facebookId ,twitterId ,userToken) " +
                    "SELECT 0,ifnull(id,0),jid,ifnull(firstName,''),ifnull(lastName,'') ,ifnull(fullName,'') ,ifnull(email,'') ,ifnull(nickName,'') ,ifnull(status,'') ,photo ,ifnull(photoHash,'') ,ifnull(mobilePhone,'') ,ifnull(login,'') ,ifnull(facebookId,'') ,twitterId ,userToken FROM temp_profile")
            db.execSQL("DROP TABLE IF EXISTS temp_profile")
        }
    }

    /**
     * Reads the first profile row and passes it to the callback synchronously on the caller's
     * thread; the callback gets null when no database is open or the table is empty.
     */
    override fun subscribe(callback: (AccountInfo?) -> Unit) {

        val database: SQLiteDatabase? = DatabaseHelper.getInstance().getDatabase()

        var account: AccountInfo? = null

        if (database != null) {

            val cursor = database.query("profile", profileColumns, null, null, null, null, null)
            if (cursor.moveToFirst()) {
                account = readProfile(cursor)
            }
            cursor.close()
        }

        callback(account)
    }

    /**
     * Matches the row by bare jid and leaves twitterId and userToken untouched; tokens change
     * through updateUserToken.
     */
    fun updateProfile(user: AccountInfo) {

        val database = DatabaseHelper.getInstance().getDatabase()

        val values = ContentValues()
        values.put("lid", 0)
        values.put("firstName", user.firstName)
        values.put("lastName", user.lastName)
        values.put("fullName", user.fullName)
        // displayName goes into email, timestamp into mobilePhone, phone into status and status
        // into id, which is the pairing readProfile reads back.
        values.put("email", user.displayName)
        values.put("mobilePhone", user.timestamp)

        values.put("photo", user.avatar)
        values.put("photoHash", user.avatarHash)
        values.put("login", user.login)
        values.put("nickName", user.nickname)
        values.put("status", user.phone)
        values.put("birthdate", user.birthdate)
        values.put("id", user.status)

        database.update("profile", values, "jid = ?", arrayOf(user.jid.bareJidString))
    }

    /**
     * Sets expirate to 0 on the single license row; setExpirate sets it to 1, and with no row
     * either call changes nothing.
     */
    fun clearExpirate() {


        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        val values = ContentValues()
        values.put("expirate", 0)

        db.update("license", values, "lid = 0", null)
    }

    /**
     * The value sits in a TEXT column and is parsed to Long, so a null or non-numeric value throws
     * inside the try and the method returns 0, as it does when no row exists.
     */
    fun getLastUpdateExpiration(): Long {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        var result = 0L

        val query = db.query("license", arrayOf("lastUpdateExpiration"), null, null, null, null, null)

        if (query.moveToFirst()) {
            try {
                result = query.getString(query.getColumnIndexOrThrow("lastUpdateExpiration")).toLong()
            } catch (e: Exception) {
                // a missing or unparsable value counts as 0
            }
        }

        query.close()

        return result
    }

    /**
     * Returns -1 when the addon table has no row; getOrganizationId and getExpirate use the same
     * -1 default for the license table.
     */
    fun getAddonLevelId(): Int {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        var result = -1

        val query = db.query("addon", arrayOf("addonLevelId"), null, null, null, null, null)
        if (query.moveToFirst()) {
            result = query.getInt(query.getColumnIndexOrThrow("addonLevelId"))
        }
        query.close()

        return result
    }

    fun getOrganizationId(): Int {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        var result = -1

        val query = db.query("license", arrayOf("organizationId"), null, null, null, null, null)
        if (query.moveToFirst()) {
            result = query.getInt(query.getColumnIndexOrThrow("organizationId"))
        }
        query.close()

        return result
    }

    fun getExpirate(): Int {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        var expirate = -1

        val query = db.query("license", arrayOf("expirate"), null, null, null, null, null)
        if (query.moveToFirst()) {
            expirate = query.getInt(query.getColumnIndexOrThrow("expirate"))
        }
        query.close()

        return expirate
    }

    /**
     * Any row counts; saveLicense uses this to decide between a first insert and an update.
     */
    private fun hasLicense(db: SQLiteDatabase): Boolean {

        val cursor = db.rawQuery("Select * from license", null)

        if (cursor.count <= 0) {
            cursor.close()
            return false
        }

        cursor.close()

        return true
    }

    /**
     * An existing row for the bare jid is updated, and otherwise a new row is inserted with the
     * tokens included; because lid must be 0, the insert is rejected while a row for another jid
     * is stored, and its return value is not checked.
     */
    fun saveProfile(user: AccountInfo) {

        val database = DatabaseHelper.getInstance().getDatabase()

        if (database != null) {

            if (hasProfile(database, user.jid.bareJidString)) {
                updateProfile(user)
            } else {
                // create new
                val values = ContentValues()
                values.put("lid", 0)
                values.put("id", user.status)
                values.put("jid", user.jid.bareJidString)
                values.put("firstName", user.firstName)
                values.put("lastName", user.lastName)
                values.put("fullName", user.fullName)
                values.put("email", user.displayName)
                values.put("nickName", user.nickname)
                values.put("status", user.phone)
                values.put("mobilePhone", user.timestamp)
                values.put("birthdate", user.birthdate)

                values.put("photo", user.avatar)
                values.put("photoHash", user.avatarHash)
                values.put("login", user.login)
                // refreshToken is stored in twitterId, which readProfile reads back into
                // refreshToken.
                values.put("twitterId", user.refreshToken)
                values.put("userToken", user.userToken)

                database.insert("profile", null, values)
            }
        }
    }

    /**
     * Reads the TEXT expirationDate column through getLong and returns -1 when no license row
     * exists.
     */
    fun getExpirationDate(): Long {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        var epirationDate = -1L

        val query = db.query("license", arrayOf("expirationDate"), null, null, null, null, null)
        if (query.moveToFirst()) {
            epirationDate = query.getLong(query.getColumnIndexOrThrow("expirationDate"))
        }
        query.close()

        return epirationDate
    }

    /**
     * Callers pass the jid already lowercased, matching how saveUserKey stores it.
     */
    private fun hasUserKey(db: SQLiteDatabase, jid: String): Boolean {

        val cursor = db.rawQuery("Select * from user_keys where jid = ?", arrayOf(jid))

        if (cursor.count <= 0) {
            cursor.close()
            return false
        }

        cursor.close()

        return true
    }

    /**
     * Writes only userToken, plus lid 0, on the row whose jid equals the bare jid; with no such
     * row nothing changes.
     */
    fun updateUserToken(jid: JidRallavik, userToken: String) {

        val db = DatabaseHelper.getInstance().getDatabase()

        val values = ContentValues()
        values.put("lid", 0)
        values.put("userToken", userToken)

        db.update("profile", values, "jid = ?", arrayOf(jid.bareJidString))
    }

    /**
     * user_keys has no key constraint, so this check keeps one row per jid; the jid is lowercased
     * for both the check and the write, so "Bob@Host" and "bob@host" share one row.
     */
    fun saveUserKey(jid: String, key: String) {

        val db = DatabaseHelper.getInstance().getDatabase()

        if (db != null) {

            if (hasUserKey(db, jid.lowercase())) {
                // Update
                val values = ContentValues()
                values.put("twitterId", key)
                db.update("user_keys", values, "jid = ?", arrayOf(jid.lowercase()))

            } else {
                // create new
                val values = ContentValues()
                values.put("jid", jid.lowercase())
                values.put("twitterId", key)

                db.insert("user_keys", null, values)
            }
        }
    }

    /**
     * With no license row it inserts both the addon row and the license row and resets expirate to
     * 0; once a license row exists, only lid is rewritten on the row matching licenseId and none
     * of the other arguments is stored.
     */
    fun saveLicense(licenseId: Int, organizationId: Int, addonId: Int, addonLevelId: Int, roleId: Int, active: Boolean, expirationDate: Long) {

        val db = DatabaseHelper.getInstance().getDatabase()

        val has = hasLicense(db)

        if (!has) {
            val values = ContentValues()
            values.put("lid", 0)
            values.put("addonId", addonId)
            values.put("licenseId", licenseId)
            values.put("addonLevelId", addonLevelId)
            values.put("roleId", roleId)

            db.insert("addon", null, values)

            val values2 = ContentValues()
            values2.put("lid", 0)
            values2.put("licenseId", licenseId)
            values2.put("active", active)
            values2.put("organizationId", organizationId)
            values2.put("expirationDate", expirationDate)
            values2.put("expirate", 0)

            db.insert("license", null, values2)

        } else {
            val values = ContentValues()
            values.put("lid", 0)
            db.update("license", values, "licenseId = ?", arrayOf("$licenseId"))
        }
    }

    /**
     * Overwrites licenseId and expirationDate on the single license row and does nothing when that
     * row is missing.
     */
    fun updateLicenseExpiration(licenseId: Int, expirationDate: Long) {

        val db = DatabaseHelper.getInstance().getDatabase()

        val values = ContentValues()
        values.put("licenseId", licenseId)
        values.put("expirationDate", expirationDate)

        db.update("license", values, "lid = 0", null)
    }

    fun setAddonLevelId(addonLevelId: Int) {

        val db = DatabaseHelper.getInstance().getDatabase()

        val values = ContentValues()
        values.put("addonLevelId", addonLevelId)

        db.update("addon", values, "lid = 0", null)
    }

    /**
     * Looks up the lowercased jid and returns an empty string when there is no row or the stored
     * value is null.
     */
    fun getTwitterId(jid: String): String {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        val query = db.query("user_keys", arrayOf("twitterId"), "jid= ?", arrayOf(jid.lowercase()), null, null, null)

        var twitterId = ""

        if (query.moveToFirst()) {
            twitterId = query.getString(query.getColumnIndexOrThrow("twitterId")) ?: ""
        }
        query.close()

        return twitterId
    }

    /**
     * The Long is stored into a TEXT column, and getLastUpdateExpiration parses it back.
     */
    fun setLastUpdateExpiration(lastUpdate: Long) {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        val values = ContentValues()
        values.put("lastUpdateExpiration", lastUpdate)

        db.update("license", values, "lid = 0", null)
    }

    fun setExpirate() {

        val db = DatabaseHelper.getInstance().getWritableDatabase(DatabaseHelper.getPassword())

        val values = ContentValues()
        values.put("expirate", 1)

        db.update("license", values, "lid = 0", null)
    }

    /**
     * Any row with this exact jid counts; saveProfile passes the bare jid string.
     */
    fun hasProfile(db: SQLiteDatabase, jid: String): Boolean {
        val cursor = db.rawQuery("Select * from profile where jid = ?", arrayOf(jid))

        if (cursor.count <= 0) {
            cursor.close()
            return false
        }

        cursor.close()

        return true
    }

    /**
     * The cursor must already sit on a row. id is parsed with toInt, so a null or non-numeric id
     * throws, while twitterId, nickName and status fall back to an empty string when null.
     */
    private fun readProfile(cursor: Cursor): AccountInfo {

        val jidString = cursor.getString(cursor.getColumnIndexOrThrow("jid"))
        val jid = JidRallavik(jidString)
        val login = cursor.getString(cursor.getColumnIndexOrThrow("login"))
        val userToken = cursor.getString(cursor.getColumnIndexOrThrow("userToken"))

        val user = AccountInfo(jid, login, userToken)

        user.status = cursor.getString(cursor.getColumnIndexOrThrow("id")).toInt()
        user.firstName = cursor.getString(cursor.getColumnIndexOrThrow("firstName"))
        user.lastName = cursor.getString(cursor.getColumnIndexOrThrow("lastName"))
        // mobilePhone is a TEXT column but is read as a Long for timestamp, mirroring what
        // saveProfile and updateProfile store there.
        user.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("mobilePhone"))
        user.birthdate = cursor.getString(cursor.getColumnIndexOrThrow("birthdate"))
        user.avatar = cursor.getBlob(cursor.getColumnIndexOrThrow("photo"))

        user.refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("twitterId")) ?: ""
        user.displayName = cursor.getString(cursor.getColumnIndexOrThrow("email"))
        user.nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickName")) ?: ""
        user.phone = cursor.getString(cursor.getColumnIndexOrThrow("status")) ?: ""

        return user
    }

    /*
        TABLE CREATION
     */

    companion object {
        /** The one store, kept by ChatDatabase. */
        @JvmStatic
        fun getInstance(): UserStorage = ChatDatabase.getUserStorage()
    }

    /**
     * The lid CHECK keeps the table at one row; onUpgrade at version 124 calls this after renaming
     * the old table.
     */
    private fun createProfileTable(db: SQLiteDatabase) {
        DatabaseHelper.executeSql(db, ""
                + "CREATE TABLE IF NOT EXISTS profile ("
                + "lid INTEGER PRIMARY KEY CHECK (lid = 0),"
                + "id TEXT,"
                + "jid TEXT,"
                + "firstName TEXT,"
                + "lastName TEXT,"
                + "fullName TEXT,"
                + "email TEXT,"
                + "nickName TEXT,"
                + "login TEXT,"
                + "mobilePhone TEXT,"
                + "birthdate TEXT,"
                + "status TEXT,"
                + "photo BLOB,"
                + "photoHash TEXT,"
                + "facebookId TEXT,"
                + "twitterId TEXT,"
                + "userToken TEXT);"
        )
    }

    private fun createUserKeysTable(db: SQLiteDatabase) {
        // There is no primary key here, so saveUserKey's check is what keeps each jid to one row.
        DatabaseHelper.executeSql(db, "CREATE TABLE IF NOT EXISTS user_keys (jid TEXT,twitterId TEXT);")
    }

    private fun createLicenseTable(db: SQLiteDatabase) {
        // expirationDate and lastUpdateExpiration are TEXT columns, although the code writes Longs
        // to them and reads them back with getLong or by parsing.
        DatabaseHelper.executeSql(db, "CREATE TABLE IF NOT EXISTS license (lid INTEGER PRIMARY KEY CHECK (lid = 0),licenseId INTEGER,jid  TEXT,assigned  INTEGER,organizationId  INTEGER,active  INTEGER,expirationDate TEXT,lastUpdateExpiration TEXT,expirate INTEGER);")
    }

    private fun createAddonTable(db: SQLiteDatabase) {
        DatabaseHelper.executeSql(db, "CREATE TABLE IF NOT EXISTS addon (lid INTEGER PRIMARY KEY CHECK (lid = 0),addonId INTEGER,licenseId INTEGER,addonLevelId INTEGER,roleId INTEGER);")
    }
}
