/*
 * Maps PassportDocument objects to and from the encrypted Passport table through SQLCipher.
 * createTable and onUpgrade receive their database from the caller. Insert, update, delete, count,
 * findById and getAll each open the writable database themselves. Writes copy each model field
 * into ContentValues under the names held by PassportColumns. Reads go through fromCursor, which
 * looks every column up by name in a cursor queried with the shared columns projection; update and
 * findById match on the uuid, while delete matches on the passport number.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.PassportDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

/**
 * Data access for the Passport table; every call opens its database through AppDatabase.getInstance()
 * with its password, so that instance must be set before any method here is used, otherwise db is
 * null and the !! after the call throws.
 */
class PassportDao : TypedBase<PassportDocument>() {
    override fun createTable(db: SQLiteDatabase) {
        // Both uuidPassport and numPassport are NOT NULL and UNIQUE, so a second row with the same
        // uuid or the same passport number is rejected. The two timestamps default to 0 when a row
        // is written without them, and IF NOT EXISTS makes a repeated call leave an existing table
        // untouched.
        val sql = " CREATE TABLE IF NOT EXISTS " + tableName + " ( " + PassportColumns.uuidPassport + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," + PassportColumns.numPassport + "  TEXT NOT NULL UNIQUE," + PassportColumns.fullName + " TEXT," + PassportColumns.nationality + " TEXT," + PassportColumns.birthdate + " TEXT," + PassportColumns.gender + " TEXT," + PassportColumns.expeditionDate + " TEXT ," + PassportColumns.expirationDate + " TEXT," + PassportColumns.imgFrontal + " BLOB ," + PassportColumns.imgTrasera + " BLOB," + PassportColumns.createdAt + " INTEGER NOT NULL DEFAULT 0," + PassportColumns.modifiedAt + " INTEGER NOT NULL DEFAULT 0);"
        AppDatabase.execSql(db, sql)
    }

    override fun insert(passport: PassportDocument): Boolean {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        // The uuid is stored as given and nothing here generates one, so the caller must set it
        // before inserting because the column is NOT NULL.
        values.put(PassportColumns.uuidPassport, passport.uuid)
        values.put(PassportColumns.numPassport, passport.numPassport)
        values.put(PassportColumns.fullName, passport.fullName)
        values.put(PassportColumns.nationality, passport.nationality)
        values.put(PassportColumns.birthdate, passport.birthdate)
        values.put(PassportColumns.gender, passport.gender)
        values.put(PassportColumns.expeditionDate, passport.expeditionDate)
        values.put(PassportColumns.expirationDate, passport.expirationDate)
        values.put(PassportColumns.imgFrontal, passport.imgFrontal)
        values.put(PassportColumns.imgTrasera, passport.imgTrasera)
        values.put(PassportColumns.createdAt, passport.createdAt)
        values.put(PassportColumns.modifiedAt, passport.modifiedAt)
        // SQLiteDatabase.insert returns the new rowid, or -1 when the row is refused, for example
        // for a duplicate uuid or passport number; rowids start at 1, so id > 0 means the row was
        // stored.
        val id = db?.insert(tableName, null, values)
        return id!! > 0
    }

    override fun update(passport: PassportDocument): Boolean {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        // The uuid is left out of the values, so an update never changes the key it is matched on;
        // every other field, createdAt included, is overwritten with the object's current value.
        values.put(PassportColumns.numPassport, passport.numPassport)
        values.put(PassportColumns.fullName, passport.fullName)
        values.put(PassportColumns.nationality, passport.nationality)
        values.put(PassportColumns.birthdate, passport.birthdate)
        values.put(PassportColumns.gender, passport.gender)
        values.put(PassportColumns.expeditionDate, passport.expeditionDate)
        values.put(PassportColumns.expirationDate, passport.expirationDate)
        values.put(PassportColumns.imgFrontal, passport.imgFrontal)
        values.put(PassportColumns.imgTrasera, passport.imgTrasera)
        values.put(PassportColumns.createdAt, passport.createdAt)
        values.put(PassportColumns.modifiedAt, passport.modifiedAt)
        val whereClause: String = PassportColumns.uuidPassport + "= ?"
        // passport.uuid!! throws before any statement runs if the object has no uuid.
        val whereArgs = arrayOf(passport.uuid!!)
        val rows = db?.update(tableName, values, whereClause, whereArgs)
        // rows is the number of matched rows; with uuid unique it is 0 or 1, so false means no
        // passport has that uuid.
        return rows!! > 0
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int) {
        // Only an upgrade from version 5 touches this table: it is passed to
        // DatabaseUtils2.dropTable and then rebuilt with createTable's schema, while any other
        // oldVersion leaves the table as it is.
        if (oldVersion == 5) {
            DatabaseUtils2.dropTable(db, tableName)
            createTable(db)
        }
    }

    fun count(): Int? {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val sql: String = "SELECT COUNT(*) FROM $tableName"
        // COUNT(*) always yields one row, so longForQuery returns its single long; toInt keeps
        // only the low 32 bits, which matters only past Int.MAX_VALUE rows.
        val count = DatabaseUtils.longForQuery(db, sql, null)
        return count.toInt()
    }

    override fun delete(passport: PassportDocument) {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // Rows are matched by passport number, not uuid; because that column is UNIQUE at most one
        // row is removed, and the deleted-row count is discarded, so callers cannot tell whether
        // anything was deleted.
        db?.delete(
            tableName,  //Nombre de la tabla
            PassportColumns.numPassport + " = ?",
            arrayOf<String?>(passport.numPassport)
        ) //Condiciones
    }

    override fun findById(uuid: String?): PassportDocument {
        // Starts from an empty PassportDocument, which is what the caller receives, instead of
        // null, when no row has this uuid.
        var passportDocument: PassportDocument = PassportDocument()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = arrayOf<String?>(uuid)
        val selection: String = PassportColumns.uuidPassport + "= ?"
        val c = db?.query(
            tableName,
            columns, selection, values,
            null,
            null,
            null
        )
        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first row is read; uuid is the primary key, so there is no second.
                passportDocument = fromCursor(c)
            }
            c.close() //We've read the results and don't need the cursor anymore
        }
        return passportDocument
    }

    override fun getAll(): ArrayList<PassportDocument> {
        val passportList: ArrayList<PassportDocument> = ArrayList<PassportDocument>()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // No orderBy is given, so the list follows whatever order SQLite returns the rows in.
        val c = db?.query(
            tableName,
            columns,  //If left null, selects all columns
            null,  //To filter rows down
            null,  //Arguments that may have been included as ? elements in selection
            null,  //Group results by the value(s) in this column
            null,  //If null, no filter is applied to rows returned
            null
        ) //If null, returned rows are not sorted
        if (c != null) {
            // On an empty table moveToFirst fails and the cursor is already after the last row, so
            // the loop body never runs and an empty list is returned.
            c.moveToFirst()
            while (!c.isAfterLast) {
                val passportDocument: PassportDocument = fromCursor(c!!)
                passportList.add(passportDocument)
                c.moveToNext()
            }
            c.close() //We've read the results and don't need the cursor anymore
        }
        return passportList
    }

    /**
     * Every column is located with getColumnIndexOrThrow, so the cursor must have been queried
     * with all twelve names in columns or this throws IllegalArgumentException; their position in
     * the projection does not matter. NULL text and blob columns come back as null, while the
     * timestamp columns are NOT NULL.
     */
    override fun fromCursor(c: Cursor): PassportDocument {
        val passportDocument: PassportDocument = PassportDocument()
        passportDocument.uuid = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.uuidPassport
                )
            )
        )
        passportDocument.numPassport = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.numPassport
                )
            )
        )
        passportDocument.fullName = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.fullName
                )
            )
        )
        passportDocument.nationality = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.nationality
                )
            )
        )
        passportDocument.birthdate = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.birthdate
                )
            )
        )
        passportDocument.gender = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.gender
                )
            )
        )
        passportDocument.expeditionDate = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.expeditionDate
                )
            )
        )
        passportDocument.expirationDate = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PassportColumns.expirationDate
                )
            )
        )
        passportDocument.imgFrontal = (
            c.getBlob(
                c.getColumnIndexOrThrow(
                    PassportColumns.imgFrontal
                )
            )
        )
        passportDocument.imgTrasera = (
            c.getBlob(
                c.getColumnIndexOrThrow(
                    PassportColumns.imgTrasera
                )
            )
        )
        passportDocument.createdAt = (
            c.getLong(
                c.getColumnIndexOrThrow(
                    PassportColumns.createdAt
                )
            )
        )
        passportDocument.modifiedAt = (
            c.getLong(
                c.getColumnIndexOrThrow(
                    PassportColumns.modifiedAt
                )
            )
        )
        return passportDocument
    }

    /**
     * Each public property is a getter that returns its private constant on every access, so the
     * order of declarations inside the object does not change the values. The nationality column
     * is stored under the name nationalidad, which is the name raw SQL must use.
     */
    object PassportColumns {
        val uuidPassport: String
            get() {
                return PassportDao.PassportColumns.uuidColumn
            }

        private val uuidColumn: String = "uuidPassport"

        val numPassport: String
            get() {
                return PassportDao.PassportColumns.numColumn
            }

        private val numColumn: String = "numPassport"

        val fullName: String
            get() {
                return PassportDao.PassportColumns.fullNameColumn
            }

        private val fullNameColumn: String = "fullName"

        val nationality: String
            get() {
                return PassportDao.PassportColumns.nationalityColumn
            }

        private val nationalityColumn: String = "nationalidad"

        val birthdate: String
            get() {
                return PassportDao.PassportColumns.birthdateColumn
            }

        private val birthdateColumn: String = "birthdate"

        val gender: String
            get() {
                return PassportDao.PassportColumns.genderColumn
            }

        private val genderColumn: String = "gender"

        val expeditionDate: String
            get() {
                return PassportDao.PassportColumns.expeditionDateColumn
            }

        private val expeditionDateColumn: String = "expeditionDate"

        val expirationDate: String
            get() {
                return PassportDao.PassportColumns.expirationDateColumn
            }

        private val expirationDateColumn: String = "expirationDate"

        val imgFrontal: String
            get() {
                return PassportDao.PassportColumns.imgFrontalColumn
            }

        private val imgFrontalColumn: String = "imgFrontal"

        val imgTrasera: String
            get() {
                return PassportDao.PassportColumns.imgTraseraColumn
            }

        private val imgTraseraColumn: String = "imgTrasera"

        val createdAt: String
            get() {
                return PassportDao.PassportColumns.createdAtColumn
            }

        private val createdAtColumn: String = "createdAt"

        val modifiedAt: String
            get() {
                return PassportDao.PassportColumns.modifiedAtColumn
            }

        private val modifiedAtColumn: String = "modifiedAt"
    }

    /**
     * Projection shared by findById and getAll. It lists the passport number before the uuid,
     * unlike the table, but fromCursor reads by name so the order does not affect the result;
     * removing a name here makes fromCursor throw.
     */
    private val columns: Array<String?> = arrayOf(
        PassportColumns.numPassport,
        PassportColumns.uuidPassport,
        PassportColumns.fullName,
        PassportColumns.nationality,
        PassportColumns.birthdate,
        PassportColumns.gender,
        PassportColumns.expeditionDate,
        PassportColumns.expirationDate,
        PassportColumns.imgFrontal,
        PassportColumns.imgTrasera,
        PassportColumns.createdAt,
        PassportColumns.modifiedAt
    )

    companion object {
        // Kept in the companion so every PassportDao instance and every statement here uses the
        // same table name.
        private val tableName: String = "Passport"
    }
}
