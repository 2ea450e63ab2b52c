/*
 * Keeps HealthInsuranceDocument objects in the HealthInsurance table of a SQLCipher database, as a
 * TypedBase implementation. createTable defines the schema and onUpgrade rebuilds it. insert and
 * update turn a document into ContentValues keyed by the Columns names, while findById and getAll
 * query with the columns projection and pass each positioned row to fromCursor. Each data method
 * opens its own handle through AppDatabase.getInstance() and getWritableDatabase with that
 * instance's password, so AppDatabase has to be ready before any of them runs.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.HealthInsuranceDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class HealthInsuranceDao : TypedBase<HealthInsuranceDocument>() {

    /**
     * Each name is used three ways: as the column in createTable, as the ContentValues key in
     * insert and update, and as the name fromCursor resolves. Renaming one therefore changes the
     * schema, and tables that already exist keep the old name.
     */
    object Columns {
        val uuidHealthInsurance = "uuidHealthInsurance"
        val numPoliza = "numPoliza"
        val insuranceCompany = "insuranceCompany"
        val nameInsure = "nameInsure"
        val expeditionDate = "expeditionDate"
        val expirationDate = "expirationDate"
        val familyNumber = "familyNumber"
        val typeInsurance = "typeInsurance"
        val imgFrontal = "imgFrontal"
        val imgTrasera = "imgTrasera"
        val createdAt = "createdAt"
        val modifiedAt = "modifiedAt"
    }

    companion object {
        /**
         * This name is spliced straight into SQL text by createTable, count and onUpgrade, and is
         * passed by name to the query, insert, update and delete calls.
         */
        private val tableName = "HealthInsurance"
    }

    /**
     * This is the projection for findById and getAll. fromCursor looks columns up by name, so
     * order here does not matter, but leaving one out makes getColumnIndexOrThrow throw.
     */
    private val columns = arrayOf(
            Columns.uuidHealthInsurance,
            Columns.numPoliza,
            Columns.insuranceCompany,
            Columns.nameInsure,
            Columns.expeditionDate,
            Columns.expirationDate,
            Columns.familyNumber,
            Columns.typeInsurance,
            Columns.imgFrontal,
            Columns.imgTrasera,
            Columns.createdAt,
            Columns.modifiedAt
    )

    override fun createTable(db: SQLiteDatabase) {
        // uuidHealthInsurance is the primary key and numPoliza is NOT NULL UNIQUE, so insert
        // refuses a repeated value in either column or a null numPoliza. The timestamps default to
        // 0. IF NOT EXISTS makes a repeat call do nothing, which is why onUpgrade drops the table
        // first.
        val crateTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                Columns.uuidHealthInsurance + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                Columns.numPoliza + "  TEXT NOT NULL UNIQUE," +
                Columns.insuranceCompany + " TEXT," +
                Columns.nameInsure + " TEXT," +
                Columns.expeditionDate + " TEXT ," +
                Columns.expirationDate + " TEXT," +
                Columns.familyNumber + " TEXT," +
                Columns.typeInsurance + " TEXT," +
                Columns.imgFrontal + " BLOB ," +
                Columns.imgTrasera + " BLOB," +
                Columns.createdAt + " INTEGER NOT NULL DEFAULT 0," +
                Columns.modifiedAt + " INTEGER NOT NULL DEFAULT 0" + ");"
        AppDatabase.execSql(db, crateTableSql)
    }

    /**
     * Every column is written, the uuid key included. SQLiteDatabase.insert returns the new row
     * id, or -1 when the row is rejected, so a duplicate numPoliza gives -1 and then false.
     */
    override fun insert(healthInsurance: HealthInsuranceDocument): Boolean {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val contentValues = ContentValues()

        contentValues.put(Columns.uuidHealthInsurance, healthInsurance.uuid)
        contentValues.put(Columns.numPoliza, healthInsurance.numPoliza)
        contentValues.put(Columns.insuranceCompany, healthInsurance.insuranceCompany)
        contentValues.put(Columns.nameInsure, healthInsurance.nameInsure)
        contentValues.put(Columns.expeditionDate, healthInsurance.expeditionDate)
        contentValues.put(Columns.expirationDate, healthInsurance.expirationDate)
        contentValues.put(Columns.familyNumber, healthInsurance.familyNumber)
        contentValues.put(Columns.typeInsurance, healthInsurance.typeInsurance)
        contentValues.put(Columns.imgFrontal, healthInsurance.imgFrontal)
        contentValues.put(Columns.imgTrasera, healthInsurance.imgTrasera)
        contentValues.put(Columns.createdAt, healthInsurance.createdAt)
        contentValues.put(Columns.modifiedAt, healthInsurance.modifiedAt)

        val newID = database?.insert(tableName, null, contentValues)
        return newID!! > 0
    }

    /**
     * The uuid is left out of the values because it is the WHERE key. Every other column,
     * createdAt included, is overwritten from the object. The method returns true when at least
     * one row had that uuid and false when none did.
     */
    override fun update(healthInsurance: HealthInsuranceDocument): Boolean {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val contentValues = ContentValues()

        contentValues.put(Columns.numPoliza, healthInsurance.numPoliza)
        contentValues.put(Columns.insuranceCompany, healthInsurance.insuranceCompany)
        contentValues.put(Columns.nameInsure, healthInsurance.nameInsure)
        contentValues.put(Columns.expeditionDate, healthInsurance.expeditionDate)
        contentValues.put(Columns.expirationDate, healthInsurance.expirationDate)
        contentValues.put(Columns.familyNumber, healthInsurance.familyNumber)
        contentValues.put(Columns.typeInsurance, healthInsurance.typeInsurance)
        contentValues.put(Columns.imgFrontal, healthInsurance.imgFrontal)
        contentValues.put(Columns.imgTrasera, healthInsurance.imgTrasera)
        contentValues.put(Columns.createdAt, healthInsurance.createdAt)
        contentValues.put(Columns.modifiedAt, healthInsurance.modifiedAt)

        val affected = database?.update(tableName, contentValues, Columns.uuidHealthInsurance + " = ?", arrayOf(healthInsurance.uuid))

        return affected!! > 0
    }

    /**
     * Only version 5 acts. It drops the table, losing its rows, and rebuilds it through
     * createTable. Every other version leaves the table alone.
     */
    override fun onUpgrade(db: SQLiteDatabase, version: Int) {
        when (version) {
            5 -> {
                DatabaseUtils2.dropTable(db, tableName)
                createTable(db)
            }
        }
    }

    /**
     * longForQuery returns COUNT(*) as a long, which toInt narrows.
     */
    fun count(): Int? {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM $tableName", null).toInt()
    }

    /**
     * Rows are matched on numPoliza rather than the uuid key. Because numPoliza is UNIQUE, at most
     * one row goes, and nothing reports whether any matched.
     */
    override fun delete(healthInsurance: HealthInsuranceDocument) {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        database?.delete(tableName, Columns.numPoliza + " = ?", arrayOf(healthInsurance.numPoliza))
    }

    /**
     * Returns null when no row has this uuid. Because the uuid is the primary key, at most one row
     * is found; fromCursor maps it before the cursor is closed.
     */
    override fun findById(id: String?): HealthInsuranceDocument? {
        var healthInsurance: HealthInsuranceDocument? = null
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        //cuando se busca por id

        val selectionArgs = arrayOf(id)
        val selection = Columns.uuidHealthInsurance + "= ?"

        val cursor = database?.query(tableName, columns, selection, selectionArgs, null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                healthInsurance = fromCursor(it)
            }
            it.close()
        }
        return healthInsurance
    }

    /**
     * There is no ORDER BY, so the list follows SQLite's row order. On an empty table moveToFirst
     * leaves isAfterLast true, the loop never runs and an empty list comes back.
     */
    override fun getAll(): ArrayList<HealthInsuranceDocument> {
        val invoiceList = ArrayList<HealthInsuranceDocument>()
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val cursor = database?.query(tableName, columns, null, null, null, null, null)
        cursor?.let {
            it.moveToFirst()
            while (!it.isAfterLast) {
                val invoiceDocument = fromCursor(it)
                invoiceList.add(invoiceDocument)
                it.moveToNext()
            }
            it.close()
        }
        return invoiceList
    }

    /**
     * Maps the row the cursor points at; the caller positions and closes the cursor. getLong on
     * the timestamps relies on their NOT NULL DEFAULT 0, while getString and getBlob hand back
     * null for NULL cells.
     */
    override fun fromCursor(cursor: Cursor): HealthInsuranceDocument {
        val healthInsurance = HealthInsuranceDocument()
        healthInsurance.uuid = cursor.getString(cursor.getColumnIndexOrThrow(Columns.uuidHealthInsurance))
        healthInsurance.numPoliza = cursor.getString(cursor.getColumnIndexOrThrow(Columns.numPoliza))
        healthInsurance.insuranceCompany = cursor.getString(cursor.getColumnIndexOrThrow(Columns.insuranceCompany))
        healthInsurance.nameInsure = cursor.getString(cursor.getColumnIndexOrThrow(Columns.nameInsure))
        healthInsurance.expeditionDate = cursor.getString(cursor.getColumnIndexOrThrow(Columns.expeditionDate))
        healthInsurance.expirationDate = cursor.getString(cursor.getColumnIndexOrThrow(Columns.expirationDate))
        healthInsurance.familyNumber = cursor.getString(cursor.getColumnIndexOrThrow(Columns.familyNumber))
        healthInsurance.typeInsurance = cursor.getString(cursor.getColumnIndexOrThrow(Columns.typeInsurance))
        healthInsurance.imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(Columns.imgFrontal))
        healthInsurance.imgTrasera = cursor.getBlob(cursor.getColumnIndexOrThrow(Columns.imgTrasera))
        healthInsurance.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.createdAt))
        healthInsurance.modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.modifiedAt))

        return healthInsurance
    }
}
