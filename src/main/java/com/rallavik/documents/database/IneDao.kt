/*
 * Stores IneDocument records in an encrypted SQLCipher table named Ine, one row per document,
 * keyed by a text uuid, with claveElector also kept unique. Each data method gets the writable
 * database from the AppDatabase singleton using its password. Fields go in as ContentValues and
 * come back out through fromCursor. The IneColumns names are shared by the CREATE TABLE text, the
 * columns projection, the ContentValues keys and the cursor lookups, so a rename must change all
 * of them together. createTable must have run before any other call, and onUpgrade rebuilds the
 * table only when upgrading from schema version 5.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.IneDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class IneDao : TypedBase<IneDocument>() {

    /**
     * These strings are the real SQL column names. Changing one leaves existing tables with the
     * old name unless the table is rebuilt.
     */
    object IneColumns {
        const val uuidIne = "uuidIne"
        const val claveElector = "claveElector"
        const val fullName = "fullName"
        const val age = "age"
        const val gender = "gender"
        const val address = "address"
        const val expeditionDate = "expeditionDate"
        const val expirationDate = "expirationDate"
        const val state = "state"
        const val municipality = "municipality"
        const val location = "location"
        const val section = "section"
        const val issue = "issue"
        const val folio = "folio"
        const val imgFrontal = "imgFrontal"
        const val imgTrasera = "imgTrasera"
        const val createdAt = "createdAt"
        const val modifiedAt = "modifiedAt"
    }

    companion object IneCompanion {
        private const val tableName = "Ine"
    }

    /**
     * Because of IF NOT EXISTS, a second call on a database that already has the table does
     * nothing and keeps its rows. uuidIne and claveElector reject both nulls and repeats, and the
     * timestamps default to 0.
     */
    override fun createTable(db: SQLiteDatabase) {
        val sql: String = "CREATE TABLE IF NOT EXISTS $tableName (" +
                IneColumns.uuidIne + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                IneColumns.claveElector + "  TEXT NOT NULL UNIQUE," +
                IneColumns.fullName + " TEXT," +
                IneColumns.age + " TEXT," +
                IneColumns.gender + " TEXT," +
                IneColumns.address + " TEXT," +
                IneColumns.expeditionDate + " TEXT ," +
                IneColumns.expirationDate + " TEXT," +
                IneColumns.state + " TEXT," +
                IneColumns.municipality + " TEXT," +
                IneColumns.location + " TEXT," +
                IneColumns.section + " TEXT," +
                IneColumns.issue + " TEXT," +
                IneColumns.folio + " TEXT," +
                IneColumns.imgFrontal + " BLOB ," +
                IneColumns.imgTrasera + " BLOB," +
                IneColumns.createdAt + " INTEGER NOT NULL DEFAULT 0," +
                IneColumns.modifiedAt + " INTEGER NOT NULL DEFAULT 0);"
        AppDatabase.execSql(db, sql)
    }

    /**
     * This is the projection for findById and getAll. It must contain every name fromCursor reads,
     * because getColumnIndexOrThrow throws when a name is absent; the order here does not matter.
     */
    private val columns = arrayOf(
        IneColumns.uuidIne,
        IneColumns.claveElector,
        IneColumns.fullName,
        IneColumns.age,
        IneColumns.gender,
        IneColumns.address,
        IneColumns.expeditionDate,
        IneColumns.expirationDate,
        IneColumns.state,
        IneColumns.municipality,
        IneColumns.location,
        IneColumns.section,
        IneColumns.issue,
        IneColumns.folio,
        IneColumns.imgFrontal,
        IneColumns.imgTrasera,
        IneColumns.createdAt,
        IneColumns.modifiedAt
    )

    /**
     * Writes all eighteen columns, including the uuid key. insert returns the new row id, or -1
     * when the row is rejected, for example when the uuid or claveElector is already stored, so
     * true means a row was added. If there is no AppDatabase instance, db is null and the !!
     * throws.
     */
    override fun insert(ine: IneDocument): Boolean {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        values.put(IneColumns.uuidIne, ine.uuid)
        values.put(IneColumns.claveElector, ine.claveElector)
        values.put(IneColumns.fullName, ine.fullName)
        values.put(IneColumns.age, ine.age)
        values.put(IneColumns.gender, ine.gender)
        values.put(IneColumns.address, ine.address)
        values.put(IneColumns.expeditionDate, ine.expeditionDate)
        values.put(IneColumns.expirationDate, ine.expirationDate)
        values.put(IneColumns.state, ine.state)
        values.put(IneColumns.municipality, ine.municipality)
        values.put(IneColumns.location, ine.location)
        values.put(IneColumns.section, ine.section)
        values.put(IneColumns.issue, ine.issue)
        values.put(IneColumns.folio, ine.folio)
        values.put(IneColumns.imgFrontal, ine.imgFrontal)
        values.put(IneColumns.imgTrasera, ine.imgTrasera)
        values.put(IneColumns.createdAt, ine.createdAt)
        values.put(IneColumns.modifiedAt, ine.modifiedAt)

        val result = db?.insert(tableName, null, values)
        return result!! > 0
    }

    /**
     * Rewrites every column except uuidIne, which selects the row, so the key never changes here.
     * update returns the number of rows changed: 1 for a stored uuid and 0 for an unknown one,
     * which gives false.
     */
    override fun update(ine: IneDocument): Boolean {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        values.put(IneColumns.claveElector, ine.claveElector)
        values.put(IneColumns.fullName, ine.fullName)
        values.put(IneColumns.age, ine.age)
        values.put(IneColumns.gender, ine.gender)
        values.put(IneColumns.address, ine.address)
        values.put(IneColumns.expeditionDate, ine.expeditionDate)
        values.put(IneColumns.expirationDate, ine.expirationDate)
        values.put(IneColumns.state, ine.state)
        values.put(IneColumns.municipality, ine.municipality)
        values.put(IneColumns.location, ine.location)
        values.put(IneColumns.section, ine.section)
        values.put(IneColumns.issue, ine.issue)
        values.put(IneColumns.folio, ine.folio)
        values.put(IneColumns.imgFrontal, ine.imgFrontal)
        values.put(IneColumns.imgTrasera, ine.imgTrasera)
        values.put(IneColumns.createdAt, ine.createdAt)
        values.put(IneColumns.modifiedAt, ine.modifiedAt)

        val whereClause = "${IneColumns.uuidIne} = ?"
        val whereArgs = arrayOf(ine.uuid)

        val result = db?.update(tableName, values, whereClause, whereArgs)

        return result!! > 0
    }

    /**
     * Matches on claveElector rather than uuid. The schema keeps claveElector unique, so at most
     * one row is removed; a document that was never stored passes silently.
     */
    override fun delete(ine: IneDocument) {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val whereClause = "${IneColumns.claveElector} = ?"
        val whereArgs = arrayOf(ine.claveElector)

        db?.delete(tableName, whereClause, whereArgs)
    }

    /**
     * Returns null when no row has this uuid. Only the first row is read, which is the only one
     * because uuidIne is unique.
     */
    override fun findById(uuidDoc: String?): IneDocument? {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        var ine: IneDocument? = null

        val whereClause = "${IneColumns.uuidIne}= ?"
        val whereArgs = arrayOf(uuidDoc)

        val cursor = db?.query(tableName, columns, whereClause, whereArgs, null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                ine = fromCursor(it)
            }
            it.close()
        }

        return ine
    }

    /**
     * On an empty table, moveToFirst fails and isAfterLast is already true, so the loop never runs
     * and the list stays empty. With 3 rows, 3 documents are added, then moveToNext steps past the
     * last row and the loop ends.
     */
    override fun getAll(): ArrayList<IneDocument> {

        val listIne = arrayListOf<IneDocument>()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val cursor = db?.query(tableName, columns, null, null, null, null, null)
        cursor?.let {
            it.moveToFirst()
            while (!it.isAfterLast) {
                listIne.add(fromCursor(it))
                it.moveToNext()
            }
            it.close()
        }

        return listIne
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. Columns
     * are found by name, so any projection that holds these eighteen names works in any order.
     */
    override fun fromCursor(cursor: Cursor): IneDocument {

        val ine = IneDocument()
        ine.uuid = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.uuidIne))
        ine.claveElector = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.claveElector))
        ine.fullName = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.fullName))
        ine.age = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.age))
        ine.gender = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.gender))
        ine.address = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.address))
        ine.expeditionDate = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.expeditionDate))
        ine.expirationDate = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.expirationDate))
        ine.state = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.state))
        ine.municipality = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.municipality))
        ine.location = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.location))
        ine.section = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.section))
        ine.issue = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.issue))
        ine.folio = cursor.getString(cursor.getColumnIndexOrThrow(IneColumns.folio))
        ine.imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(IneColumns.imgFrontal))
        ine.imgTrasera = cursor.getBlob(cursor.getColumnIndexOrThrow(IneColumns.imgTrasera))
        ine.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(IneColumns.createdAt))
        ine.modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(IneColumns.modifiedAt))

        return ine
    }

    /**
     * Dropping the table discards every stored row before createTable builds the current schema.
     * An upgrade from any other old version leaves the table as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int) {
        // Tables from schema version 5 are dropped and rebuilt
        if (oldVersion == 5) {
            DatabaseUtils2.dropTable(db, tableName)
            createTable(db)
        }
    }

    /**
     * longForQuery returns the first column of the first row as a Long, which is narrowed to Int
     * here. The result is never null despite the Int? type.
     */
    fun count(): Int? {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val numItems = DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM $tableName",
            null
        )
        return numItems.toInt()
    }

}
