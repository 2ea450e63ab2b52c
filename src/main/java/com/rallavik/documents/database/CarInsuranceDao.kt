/*
 * Stores car insurance documents in a SQLCipher table and maps rows to and from
 * CarInsuranceDocument objects. Every operation gets the shared AppDatabase instance and opens a
 * writable database with its password, then works on the CarInsurance table that createTable
 * defines. Writes fill ContentValues keyed by the names in Columns. Reads query with the columns
 * projection and turn each row into a document through fromCursor, so Columns, the schema and the
 * projection must stay in step. Lookup and update find rows by uuid, while delete finds them by
 * numPoliza.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.CarInsuranceDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class CarInsuranceDao : TypedBase<CarInsuranceDocument>() {
    companion object {
        private var tableName = "CarInsurance"
    }

    /**
     * IF NOT EXISTS lets this run again on an existing table without error. uuid is the primary
     * key and numPoliza must be present and unique, so two documents with the same policy number
     * cannot both be stored. Both timestamps default to 0.
     */
    override fun createTable(db: SQLiteDatabase) {
        val sql = "CREATE TABLE IF NOT EXISTS $tableName " +
                "( ${Columns.uuid}  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                "${Columns.numPoliza}  TEXT NOT NULL UNIQUE," +
                "${Columns.insuranceCompany} TEXT," +
                "${Columns.nameInsure} TEXT," +
                "${Columns.carModel} TEXT," +
                "${Columns.carYear} TEXT," +
                "${Columns.expeditionDate} TEXT ," +
                "${Columns.expirationDate} TEXT," +
                "${Columns.imgFrontal} BLOB ," +
                "${Columns.imgTrasera} BLOB," +
                "${Columns.createdAt} INTEGER NOT NULL DEFAULT 0," +
                "${Columns.modifiedAt} INTEGER NOT NULL DEFAULT 0);"
        AppDatabase.execSql(db, sql);
    }

    /**
     * Writes every column, including uuid and both timestamps, exactly as the caller set them.
     * db.insert returns the new row id, or -1 when the row is rejected (for example a duplicate
     * uuid or numPoliza), which gives false. If no database could be opened, it throws
     * NullPointerException instead of returning.
     */
    override fun insert(carInsurance: CarInsuranceDocument): Boolean {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val cv = ContentValues()

        cv.put(Columns.uuid, carInsurance.uuid)
        cv.put(Columns.numPoliza, carInsurance.numPoliza)
        cv.put(Columns.insuranceCompany, carInsurance.insuranceCompany)
        cv.put(Columns.nameInsure, carInsurance.nameInsure)
        cv.put(Columns.carModel, carInsurance.carModel)
        cv.put(Columns.carYear, carInsurance.carYear)
        cv.put(Columns.expeditionDate, carInsurance.expeditionDate)
        cv.put(Columns.expirationDate, carInsurance.expirationDate)
        cv.put(Columns.imgFrontal, carInsurance.imgFrontal)
        cv.put(Columns.imgTrasera, carInsurance.imgTrasera)
        cv.put(Columns.createdAt, carInsurance.createdAt)
        cv.put(Columns.modifiedAt, carInsurance.modifiedAt)
        val rowID = if (db != null) {
            db.insert(tableName, null, cv)
        } else null
        return rowID?.let {
            it > 0
        } ?: throw NullPointerException()
    }

    /**
     * Overwrites every column except uuid, createdAt included, in the row whose uuid matches the
     * document. Returns true when at least one row changed. An unknown uuid changes 0 rows and
     * gives false, and a missing database throws NullPointerException.
     */
    override fun update(carInsurance: CarInsuranceDocument): Boolean {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val cv = ContentValues()
        cv.put(Columns.numPoliza, carInsurance.numPoliza)
        cv.put(Columns.insuranceCompany, carInsurance.insuranceCompany)
        cv.put(Columns.nameInsure, carInsurance.nameInsure)
        cv.put(Columns.carModel, carInsurance.carModel)
        cv.put(Columns.carYear, carInsurance.carYear)
        cv.put(Columns.expeditionDate, carInsurance.expeditionDate)
        cv.put(Columns.expirationDate, carInsurance.expirationDate)
        cv.put(Columns.imgFrontal, carInsurance.imgFrontal)
        cv.put(Columns.imgTrasera, carInsurance.imgTrasera)
        cv.put(Columns.createdAt, carInsurance.createdAt)
        cv.put(Columns.modifiedAt, carInsurance.modifiedAt)

        val rowID = if (db != null) {
            db.update(tableName, cv, "${Columns.uuid} = ?", arrayOf(carInsurance.uuid))
        } else null
        return rowID?.let {
            it > 0
        } ?: throw NullPointerException()

    }

    // Tables from version 5 are dropped and created again
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int) {
        // Any other old version leaves the table untouched. For version 5 the dropped rows are not
        // copied anywhere, so the stored documents are lost.
        when (oldVersion) {
            5 -> {
                DatabaseUtils2.dropTable(db, tableName)
                createTable(db)
            }
        }
    }

    /**
     * Counts every row in the table. The Long that longForQuery returns is narrowed to Int.
     */
    fun count(): Int? {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        return DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM $tableName", null
        ).toInt()
    }

    /**
     * Matches on numPoliza, not uuid, and because numPoliza is unique this removes at most one
     * row. Nothing happens and nothing is reported when the database is missing or no row matches.
     */
    override fun delete(carInsurance: CarInsuranceDocument) {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        if (db != null) {
            db.delete(
                tableName,
                "${Columns.numPoliza} = ?",
                arrayOf(carInsurance.numPoliza)
            )
        }
    }

    /**
     * Returns the document in the first matching row, or null when no row has this uuid or no
     * database could be opened. Since uuid is the primary key, at most one row can match. The
     * cursor is closed whether or not a row was found.
     */
    override fun findById(uuid: String?): CarInsuranceDocument? {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        var carInsurance: CarInsuranceDocument? = null
        val args = arrayOf(uuid)
        val whereClause = "${Columns.uuid}= ?"
        val cursor = if (db != null) {
            db.query(
                tableName,
                columns,
                whereClause,
                args,
                null,
                null,
                null
            )
        } else null

        cursor?.let {
            if (it.moveToFirst()) {
                carInsurance = fromCursor(it)
            }
            it.close()
        }
        return carInsurance
    }

    override fun getAll(): ArrayList<CarInsuranceDocument> {
        val list = ArrayList<CarInsuranceDocument>()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val cursor = if (db != null) {
            db.query(
                tableName,
                columns,
                null,
                null,
                null,
                null,
                null
            )
        } else null

        cursor?.let {
            // On an empty result, moveToFirst fails and isAfterLast is already true, so the loop
            // never runs and an empty list comes back. With no database, the list is empty as
            // well.
            it.moveToFirst()
            while (!it.isAfterLast) {
                list.add(fromCursor(it))
                it.moveToNext()
            }
            it.close()
        }
        return list
    }

    /**
     * Reads the row the cursor currently points at and does not move the cursor. Columns are
     * looked up by name, so the cursor must contain every name in Columns, or
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    override fun fromCursor(cursor: Cursor): CarInsuranceDocument {
        val carinsuranceDocument = CarInsuranceDocument()
        carinsuranceDocument.uuid =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.uuid))
        carinsuranceDocument.numPoliza =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.numPoliza))
        carinsuranceDocument.insuranceCompany =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.insuranceCompany))
        carinsuranceDocument.nameInsure =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.nameInsure))
        carinsuranceDocument.carModel =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.carModel))
        carinsuranceDocument.carYear =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.carYear))
        carinsuranceDocument.expeditionDate =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.expeditionDate))
        carinsuranceDocument.expirationDate =
            cursor.getString(cursor.getColumnIndexOrThrow(Columns.expirationDate))
        carinsuranceDocument.imgFrontal =
            cursor.getBlob(cursor.getColumnIndexOrThrow(Columns.imgFrontal))
        carinsuranceDocument.imgTrasera =
            cursor.getBlob(cursor.getColumnIndexOrThrow(Columns.imgTrasera))
        carinsuranceDocument.createdAt =
            cursor.getLong(cursor.getColumnIndexOrThrow(Columns.createdAt))
        carinsuranceDocument.modifiedAt =
            cursor.getLong(cursor.getColumnIndexOrThrow(Columns.modifiedAt))
        return carinsuranceDocument
    }

    /**
     * The projection used by findById and getAll. It lists every column that fromCursor reads, so
     * a new column has to be added here, in createTable, in insert and update, and in fromCursor.
     */
    private val columns = arrayOf(
        Columns.uuid,
        Columns.numPoliza,
        Columns.insuranceCompany,
        Columns.nameInsure,
        Columns.carModel,
        Columns.carYear,
        Columns.expeditionDate,
        Columns.expirationDate,
        Columns.imgFrontal,
        Columns.imgTrasera,
        Columns.createdAt,
        Columns.modifiedAt
    )

    /**
     * These strings are the actual SQL column names. Renaming one changes the schema, while a
     * table that already exists keeps the old name.
     */
    object Columns {
        // Unlike the other columns, this name includes the table name.
        val uuid = "uuidCarInsurance"
        val numPoliza = "numPoliza"
        val insuranceCompany = "insuranceCompany"
        val nameInsure = "nameInsure"
        val carModel = "carModel"
        val carYear = "carYear"
        val expeditionDate = "expeditionDate"
        val expirationDate = "expirationDate"
        val imgFrontal = "imgFrontal"
        val imgTrasera = "imgTrasera"
        val createdAt = "createdAt"
        val modifiedAt = "modifiedAt"
    }
}
