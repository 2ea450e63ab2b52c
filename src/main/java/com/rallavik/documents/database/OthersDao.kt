/*
 * Stores OtherDocument records in an encrypted SQLCipher table named Others, keyed by a text uuid,
 * with description also required and unique. Each data method opens the writable database from the
 * AppDatabase singleton using its password. insert and update fill ContentValues from a document,
 * while findById and getAll query the columns projection and rebuild documents with fromCursor.
 * The names in OthersColumns are shared by the schema text, the projection, the writes and the
 * reads. createTable must run before the other calls, and onUpgrade rebuilds the table only when
 * upgrading from version 5.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.OtherDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class OthersDao : TypedBase<OtherDocument>() {

    object OthersColumns {
        const val uuidOtros = "uuidOtros"
        const val description = "description"
        const val url = "url"
        const val tel = "tel"
        const val expeditionDate = "expeditionDate"
        const val expirationDate = "expirationDate"
        const val imgFrontal = "imgFrontal"
        const val createdAt = "createdAt"
        const val modifiedAt = "modifiedAt"
    }

    companion object OthersCompanion {
        private const val tableName = "Others"
    }

    /**
     * Two documents may not share a description, because UNIQUE rejects the second insert. The
     * column order here differs from the projection, which does no harm because reads go by name.
     * IF NOT EXISTS leaves an existing table and its rows untouched.
     */
    override fun createTable(db: SQLiteDatabase) {
        val sql: String = " CREATE TABLE IF NOT EXISTS $tableName ( " +
                OthersColumns.uuidOtros + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                OthersColumns.description + "  TEXT NOT NULL UNIQUE," +
                OthersColumns.url + " TEXT," +
                OthersColumns.expeditionDate + " TEXT ," +
                OthersColumns.expirationDate + " TEXT," +
                OthersColumns.tel + " TEXT," +
                OthersColumns.imgFrontal + " BLOB ," +
                OthersColumns.createdAt + " INTEGER NOT NULL DEFAULT 0," +
                OthersColumns.modifiedAt + " INTEGER NOT NULL DEFAULT 0);"
        AppDatabase.execSql(db, sql)
    }

    private val columns = arrayOf(
        OthersColumns.uuidOtros,
        OthersColumns.description,
        OthersColumns.url,
        OthersColumns.tel,
        OthersColumns.expeditionDate,
        OthersColumns.expirationDate,
        OthersColumns.imgFrontal,
        OthersColumns.createdAt,
        OthersColumns.modifiedAt,
    )

    /**
     * Returns true only when a row id comes back. insert yields -1 for a rejected row, such as one
     * with a repeated uuid or description.
     */
    override fun insert(fact: OtherDocument): Boolean {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        values.put(OthersColumns.uuidOtros, fact.uuid)
        values.put(OthersColumns.description, fact.description)
        values.put(OthersColumns.url, fact.url)
        values.put(OthersColumns.tel, fact.tel)
        values.put(OthersColumns.expeditionDate, fact.expeditionDate)
        values.put(OthersColumns.expirationDate, fact.expirationDate)
        values.put(OthersColumns.imgFrontal, fact.imgFrontal)
        values.put(OthersColumns.createdAt, fact.createdAt)
        values.put(OthersColumns.modifiedAt, fact.modifiedAt)

        val result = db?.insert(tableName, null, values)
        return result!! > 0
    }

    /**
     * uuidOtros is written too, but with the same value the WHERE clause matches, so the key stays
     * the same. A new description that equals another row's is refused by the UNIQUE constraint.
     */
    override fun update(fact: OtherDocument): Boolean {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        values.put(OthersColumns.uuidOtros, fact.uuid)
        values.put(OthersColumns.description, fact.description)
        values.put(OthersColumns.url, fact.url)
        values.put(OthersColumns.tel, fact.tel)
        values.put(OthersColumns.expeditionDate, fact.expeditionDate)
        values.put(OthersColumns.expirationDate, fact.expirationDate)
        values.put(OthersColumns.imgFrontal, fact.imgFrontal)
        values.put(OthersColumns.createdAt, fact.createdAt)
        values.put(OthersColumns.modifiedAt, fact.modifiedAt)

        // Which row to update, based on the ID
        val selection = "${OthersColumns.uuidOtros}= ?"
        val selectionArgs = arrayOf(fact.uuid)

        val count = db?.update(tableName, values, selection, selectionArgs)
        return count!! > 0
    }

    /**
     * Rows are matched by uuid here, unlike IneDao. Deleting a document that was never stored
     * changes nothing and reports nothing.
     */
    override fun delete(fact: OtherDocument) {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // Define 'where' part of query.
        val selection = "${OthersColumns.uuidOtros} = ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(fact.uuid)
        // Issue SQL statement.
        db?.delete(tableName, selection, selectionArgs)
    }

    /**
     * Never returns null. When no row matches, the caller gets a fresh empty OtherDocument, so a
     * missing row cannot be detected with a null check.
     */
    override fun findById(uuidDoc: String?): OtherDocument {

        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        var document = OtherDocument()
        val selection = "${OthersColumns.uuidOtros}= ?"
        val selectionArgs = arrayOf(uuidDoc)

        val cursor = db?.query(tableName, columns, selection, selectionArgs, null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                document = fromCursor(it)
            }
            it.close()
        }

        return document
    }

    /**
     * On an empty table the cursor is past the last row at once, so an empty list comes back.
     * Otherwise one document is added for each row.
     */
    override fun getAll(): ArrayList<OtherDocument> {

        val arrayList = arrayListOf<OtherDocument>()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val cursor = db?.query(tableName, columns, null, null, null, null, null)
        cursor?.let {
            it.moveToFirst()
            while (!it.isAfterLast) {
                arrayList.add(fromCursor(it))
                it.moveToNext()
            }
            it.close()
        }
        return arrayList
    }

    /**
     * tel and expirationDate are read in a different order than the projection lists them. This is
     * harmless because each index is looked up by name, and a missing name throws.
     */
    override fun fromCursor(cursor: Cursor): OtherDocument {

        val fact = OtherDocument()
        fact.uuid = cursor.getString(cursor.getColumnIndexOrThrow(OthersColumns.uuidOtros))
        fact.description = cursor.getString(cursor.getColumnIndexOrThrow(OthersColumns.description))
        fact.url = cursor.getString(cursor.getColumnIndexOrThrow(OthersColumns.url))
        fact.expirationDate = cursor.getString(cursor.getColumnIndexOrThrow(OthersColumns.expirationDate))
        fact.expeditionDate = cursor.getString(cursor.getColumnIndexOrThrow(OthersColumns.expeditionDate))
        fact.tel = cursor.getString(cursor.getColumnIndexOrThrow(OthersColumns.tel))
        fact.imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(OthersColumns.imgFrontal))
        fact.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(OthersColumns.createdAt))
        fact.modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(OthersColumns.modifiedAt))

        return fact
    }

    /**
     * An upgrade from version 5 loses every stored document when the table is dropped and
     * recreated. An upgrade from any other version keeps the table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int) {
        // Tables from schema version 5 are dropped and rebuilt
        if (oldVersion == 5) {
            DatabaseUtils2.dropTable(db, tableName)
            createTable(db)
        }
    }

    /**
     * Runs one COUNT(*) over the whole table. The Long result is narrowed to Int and is never
     * null.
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
