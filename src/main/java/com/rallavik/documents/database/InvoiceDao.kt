/*
 * Keeps FactDocument objects in the Facturas table of a SQLCipher database, with the same
 * TypedBase shape as the other DAO here. createTable and onUpgrade manage the schema. insert and
 * update map a document to ContentValues under the Columns names, and findById and getAll read
 * rows back through fromCursor using the columns projection. Each data method fetches its own
 * writable handle from AppDatabase.getInstance() with that instance's password.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.FactDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class InvoiceDao : TypedBase<FactDocument>() {

    /**
     * These strings serve as the SQL column names, the ContentValues keys and the names fromCursor
     * resolves. Changing one alters the schema, and existing tables keep the old name.
     */
    object Columns {
        val numDocument = "numDocument"
        val uuidFacture = "uuidFacture"
        val concept = "concept"
        val url = "url"
        val urlAdditional = "urlAdditional"
        val tel = "tel"
        val telSecondary = "telSecondary"
        val mantDate = "mantDate"
        val expeditionDate = "expeditionDate"
        val expirationDate = "expirationDate"
        val imgFrontal = "imgFrontal"
        val imgTrasera = "imgTrasera"
        val createdAt = "createdAt"
        val modifiedAt = "modifiedAt"
    }

    companion object {
        /**
         * This name is concatenated into the CREATE TABLE and COUNT SQL and passed by name to
         * every other database call.
         */
        private val tableName = "Facturas"
    }

    /**
     * This is the projection for findById and getAll. It lists numDocument before uuidFacture,
     * unlike createTable, which is harmless because fromCursor reads by name. A column left out
     * would make getColumnIndexOrThrow throw.
     */
    private val columns = arrayOf(
            Columns.numDocument,
            Columns.uuidFacture,
            Columns.concept,
            Columns.url,
            Columns.urlAdditional,
            Columns.tel,
            Columns.telSecondary,
            Columns.mantDate,
            Columns.expeditionDate,
            Columns.expirationDate,
            Columns.imgFrontal,
            Columns.imgTrasera,
            Columns.createdAt,
            Columns.modifiedAt
    )

    override fun createTable(db: SQLiteDatabase) {
        // uuidFacture is the primary key and numDocument is NOT NULL UNIQUE, so a repeated value
        // in either, or a null numDocument, makes insert fail. createdAt and modifiedAt fall back
        // to 0. IF NOT EXISTS means the statement never alters an existing table.
        val crateTableSql = " CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                Columns.uuidFacture + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                Columns.numDocument + "  TEXT NOT NULL UNIQUE," +
                Columns.concept + " TEXT," +
                Columns.url + " TEXT," +
                Columns.urlAdditional + " TEXT," +
                Columns.tel + " TEXT," +
                Columns.telSecondary + " TEXT," +
                Columns.mantDate + " TEXT," +
                Columns.expeditionDate + " TEXT ," +
                Columns.expirationDate + " TEXT," +
                Columns.imgFrontal + " BLOB ," +
                Columns.imgTrasera + " BLOB," +
                Columns.createdAt + " INTEGER NOT NULL DEFAULT 0," +
                Columns.modifiedAt + " INTEGER NOT NULL DEFAULT 0" + ");"
        AppDatabase.execSql(db, crateTableSql)
    }

    /**
     * Writes all fourteen columns; the order of the put calls does not matter. insert returns the
     * new row id, or -1 when a constraint rejects the row, and only a positive id yields true.
     */
    override fun insert(invoice: FactDocument): Boolean {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val contentValues = ContentValues()

        contentValues.put(Columns.uuidFacture, invoice.uuid)
        contentValues.put(Columns.numDocument, invoice.numDocument)
        contentValues.put(Columns.concept, invoice.concept)
        contentValues.put(Columns.tel, invoice.tel)
        contentValues.put(Columns.telSecondary, invoice.telSecondary)
        contentValues.put(Columns.url, invoice.url)
        contentValues.put(Columns.urlAdditional, invoice.urlAdditional)
        contentValues.put(Columns.mantDate, invoice.mantDate)
        contentValues.put(Columns.expeditionDate, invoice.expeditionDate)
        contentValues.put(Columns.expirationDate, invoice.expirationDate)
        contentValues.put(Columns.imgFrontal, invoice.imgFrontal)
        contentValues.put(Columns.imgTrasera, invoice.imgTrasera)
        contentValues.put(Columns.createdAt, invoice.createdAt)
        contentValues.put(Columns.modifiedAt, invoice.modifiedAt)

        val newID = database?.insert(tableName, null, contentValues)
        return newID!! > 0
    }

    /**
     * The uuid is omitted from the values because it selects the row. All other fields, createdAt
     * included, are rewritten from the object. For example, an invoice whose uuid is not stored
     * affects 0 rows and returns false.
     */
    override fun update(invoice: FactDocument): Boolean {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val contentValues = ContentValues()

        contentValues.put(Columns.numDocument, invoice.numDocument)
        contentValues.put(Columns.concept, invoice.concept)
        contentValues.put(Columns.url, invoice.url)
        contentValues.put(Columns.urlAdditional, invoice.urlAdditional)
        contentValues.put(Columns.tel, invoice.tel)
        contentValues.put(Columns.telSecondary, invoice.telSecondary)
        contentValues.put(Columns.mantDate, invoice.mantDate)
        contentValues.put(Columns.expeditionDate, invoice.expeditionDate)
        contentValues.put(Columns.expirationDate, invoice.expirationDate)
        contentValues.put(Columns.imgFrontal, invoice.imgFrontal)
        contentValues.put(Columns.imgTrasera, invoice.imgTrasera)
        contentValues.put(Columns.createdAt, invoice.createdAt)
        contentValues.put(Columns.modifiedAt, invoice.modifiedAt)

        val selection = Columns.uuidFacture + "= ?"
        val selectionArgs = arrayOf(invoice.uuid)

        val affected = database?.update(tableName, contentValues, selection, selectionArgs)

        return affected!! > 0

    }

    /**
     * For version 5 the table and all its rows are dropped and createTable builds it afresh.
     * Dropping comes first because IF NOT EXISTS would otherwise keep the old schema. Other
     * versions leave the table untouched.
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
     * COUNT(*) arrives as a long from longForQuery and is narrowed to Int.
     */
    fun count(): Int? {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM $tableName", null).toInt()
    }

    /**
     * Deletes by numDocument, not by the uuid primary key. UNIQUE limits this to one row, and the
     * number of deleted rows is not returned.
     */
    override fun delete(invoice: FactDocument) {
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        database?.delete(tableName, Columns.numDocument + " = ?", arrayOf(invoice.numDocument))
    }

    /**
     * Starts from a new FactDocument, so when no row has this uuid that blank object is returned,
     * not null. Otherwise the single matching row is mapped and the cursor closed.
     */
    override fun findById(id: String?): FactDocument? {
        var invoice = FactDocument()
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        //cuando se busca por id

        val selectionArgs = arrayOf(id)
        val selection = Columns.uuidFacture + "= ?"

        val cursor = database?.query(tableName, columns, selection, selectionArgs, null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                invoice = fromCursor(cursor)
            }
            cursor.close()
        }
        return invoice
    }

    /**
     * There is no ordering clause, so rows come in SQLite's order. For an empty table moveToFirst
     * leaves isAfterLast true and the empty list is returned at once.
     */
    override fun getAll(): ArrayList<FactDocument> {
        val facturaList = ArrayList<FactDocument>()
        val database = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val cursor = database?.query(tableName, columns, null, null, null, null, null)
        cursor?.let {
            cursor.moveToFirst()
            while (!it.isAfterLast) {
                val factDocument = fromCursor(it)
                facturaList.add(factDocument)
                it.moveToNext()
            }
            it.close()
        }
        return facturaList
    }

    /**
     * Reads the current cursor row only; positioning and closing are left to findById and getAll.
     * Lookups by name throw if the projection lacks a column. getLong suits the timestamps, whose
     * NOT NULL DEFAULT 0 keeps them non-null, while NULL text and blob cells come back as null.
     */
    override fun fromCursor(cursor: Cursor): FactDocument {
        val factDocument = FactDocument()

        factDocument.uuid = cursor.getString(cursor.getColumnIndexOrThrow(Columns.uuidFacture))
        factDocument.numDocument = cursor.getString(cursor.getColumnIndexOrThrow(Columns.numDocument))
        factDocument.concept = cursor.getString(cursor.getColumnIndexOrThrow(Columns.concept))
        factDocument.url = cursor.getString(cursor.getColumnIndexOrThrow(Columns.url))
        factDocument.urlAdditional = cursor.getString(cursor.getColumnIndexOrThrow(Columns.urlAdditional))
        factDocument.tel = cursor.getString(cursor.getColumnIndexOrThrow(Columns.tel))
        factDocument.telSecondary = cursor.getString(cursor.getColumnIndexOrThrow(Columns.telSecondary))
        factDocument.mantDate = cursor.getString(cursor.getColumnIndexOrThrow(Columns.mantDate))
        factDocument.expeditionDate = cursor.getString(cursor.getColumnIndexOrThrow(Columns.expeditionDate))
        factDocument.expirationDate = cursor.getString(cursor.getColumnIndexOrThrow(Columns.expirationDate))
        factDocument.imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(Columns.imgFrontal))
        factDocument.imgTrasera = cursor.getBlob(cursor.getColumnIndexOrThrow(Columns.imgTrasera))
        factDocument.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.createdAt))
        factDocument.modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.modifiedAt))

        return factDocument
    }

}
