/*
 * Persists VisaDocument records in the Visa table of the SQLCipher database. The layout follows
 * the same pattern: schema creation from VisaColumns, ContentValues mapping for writes, and
 * fromCursor for reads over the COLUMNS projection. Each data method opens the database through
 * the AppDatabase singleton with its password, and onUpgrade drops and rebuilds the table. Every
 * lookup, update and delete is keyed by uuid. findById returns null on a miss, so callers must
 * handle an absent visa.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.VisaDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class VisaDao : TypedBase<VisaDocument>() {
    /**
     * These names feed the schema, the ContentValues keys and the cursor lookups alike. birthdate,
     * expeditionDate and expirationDate are stored as TEXT, so they keep whatever string the
     * document holds and compare as text, not as dates.
     */
    object VisaColumns {
        val uuidVisa = "uuidVisa"
        val fullName = "fullName"
        val numVisa = "numVisa"
        val birthdate = "birthdate"

        val nationalidad = "nationalidad"
        val gender = "gender"
        val expeditionDate = "expeditionDate"
        val expirationDate = "expirationDate"

        val imgFrontal: String = "imgFrontal"
        val imgTrasera: String = "imgTrasera"

        val createdAt: String = "createdAt"
        val modifiedAt: String = "modifiedAt"
    }

    /**
     * Projection shared by findById and getAll. fromCursor reads columns by name, so this order
     * does not need to follow the CREATE TABLE order.
     */
    private val COLUMNS = arrayOf(
        VisaColumns.uuidVisa,
        VisaColumns.fullName,
        VisaColumns.numVisa,
        VisaColumns.birthdate,
        VisaColumns.nationalidad,
        VisaColumns.gender,
        VisaColumns.expeditionDate,
        VisaColumns.expirationDate,
        VisaColumns.imgFrontal,
        VisaColumns.imgTrasera,
        VisaColumns.createdAt,
        VisaColumns.modifiedAt
    )

    /**
     * uuidVisa is the primary key, and numVisa is NOT NULL and UNIQUE, so a second visa with the
     * same number is rejected by both insert and update. IF NOT EXISTS leaves an existing table,
     * and its existing columns, untouched.
     */
    override fun createTable(db: SQLiteDatabase) {
        var s = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
        s += "${VisaColumns.uuidVisa} TEXT PRIMARY KEY ASC NOT NULL UNIQUE,"
        s += "${VisaColumns.numVisa} TEXT NOT NULL UNIQUE,"
        s += "${VisaColumns.fullName}  TEXT,"
        s += "${VisaColumns.birthdate} TEXT,"
        s += "${VisaColumns.nationalidad} TEXT,"
        s += "${VisaColumns.gender} TEXT,"
        s += "${VisaColumns.expeditionDate} TEXT ,"
        s += "${VisaColumns.expirationDate} TEXT,"
        s += "${VisaColumns.imgFrontal} BLOB ,"
        s += "${VisaColumns.imgTrasera} BLOB,"

        // Both timestamps default to 0 when an insert omits them.
        s += "${VisaColumns.createdAt} INTEGER NOT NULL DEFAULT 0,"
        s += "${VisaColumns.modifiedAt} INTEGER NOT NULL DEFAULT 0"
        s += ");"
        AppDatabase.execSql(db, s)
    }

    /**
     * Copies all twelve fields into ContentValues and inserts one row. insert yields the new
     * rowid, or -1 when a constraint such as the unique numVisa or a NOT NULL column is violated,
     * so the result is false rather than an exception. If the database could not be opened, l is
     * null and the !! throws.
     */
    override fun insert(visa: VisaDocument): Boolean {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        val values = ContentValues()

        values.put(VisaColumns.uuidVisa, visa.uuid)
        values.put(VisaColumns.numVisa, visa.numVisa)
        values.put(VisaColumns.fullName, visa.fullName)
        values.put(VisaColumns.birthdate, visa.birthdate)
        values.put(VisaColumns.nationalidad, visa.nationalidad)
        values.put(VisaColumns.gender, visa.gender)
        values.put(VisaColumns.expeditionDate, visa.expeditionDate)
        values.put(VisaColumns.expirationDate, visa.expirationDate)
        values.put(VisaColumns.imgFrontal, visa.imgFrontal)
        values.put(VisaColumns.imgTrasera, visa.imgTrasera)
        values.put(VisaColumns.createdAt, visa.createdAt)
        values.put(VisaColumns.modifiedAt, visa.modifiedAt)

        val l = writableDatabase?.insert(TABLE_NAME, null, values)
        return l!! > 0
    }

    /**
     * Updates the row whose uuidVisa equals visa.uuid. The uuid is left out of the values, so the
     * key is never rewritten. Every other column is replaced, and a null image in the document
     * clears the stored blob. The result is true only when at least one row changed; for example,
     * an unknown uuid affects 0 rows and returns false.
     */
    override fun update(visa: VisaDocument): Boolean {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        val values = ContentValues()

        values.put(VisaColumns.numVisa, visa.numVisa)
        values.put(VisaColumns.fullName, visa.fullName)
        values.put(VisaColumns.birthdate, visa.birthdate)
        values.put(VisaColumns.nationalidad, visa.nationalidad)
        values.put(VisaColumns.gender, visa.gender)
        values.put(VisaColumns.expeditionDate, visa.expeditionDate)
        values.put(VisaColumns.expirationDate, visa.expirationDate)
        values.put(VisaColumns.imgFrontal, visa.imgFrontal)
        values.put(VisaColumns.imgTrasera, visa.imgTrasera)
        values.put(VisaColumns.createdAt, visa.createdAt)
        values.put(VisaColumns.modifiedAt, visa.modifiedAt)

        val i = writableDatabase?.update(
            TABLE_NAME,
            values, VisaColumns.uuidVisa
                    + " = ?",
            arrayOf(
                visa.uuid
            )
        )
        return i!! > 0
    }

    /**
     * Counts the rows with one COUNT(*) query. longForQuery returns the single value as a Long,
     * which is then converted to Int. A null is never returned here despite the nullable type.
     */
    fun count(): Int? {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        val count = DatabaseUtils.longForQuery(
            writableDatabase,
            "SELECT COUNT(*) FROM $TABLE_NAME", null
        )
        return count.toInt()
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int
    ) {
        // Recreates the table when upgrading from version 5
        if (oldVersion == 5) {
            // Dropping the table discards every stored visa from version 5 before the empty table
            // is rebuilt. Any other oldVersion keeps the existing table and its rows.
            DatabaseUtils2.dropTable(
                db,
                TABLE_NAME
            )
            createTable(db)
        }
    }

    /**
     * Deletes by uuid, which matches at most one row because uuid is the primary key. The number
     * of deleted rows is not returned, so deleting an unknown visa does nothing silently.
     */
    override fun delete(visa: VisaDocument) {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        writableDatabase?.delete(
            TABLE_NAME,
            VisaColumns.uuidVisa + " = ?",
            arrayOf(visa.uuid)
        )
    }

    /**
     * Returns null when no row has this uuid, or when the database or cursor could not be
     * obtained. A found row is converted through fromCursor.
     */
    override fun findById(id: String?): VisaDocument? {
        var g: VisaDocument? = null
        val writableDatabase =
            AppDatabase.getInstance()
                ?.getWritableDatabase(
                    AppDatabase.getInstance()
                        ?.password
                )

        val whereArgs: Array<String?> =
            arrayOf(id)
        val whereClause =
            VisaColumns.uuidVisa + "= ?"

        val cursor = writableDatabase?.query(
            TABLE_NAME,
            COLUMNS,
            whereClause,
            whereArgs,
            null,
            null,
            null
        )

        // Only the first row is read; the primary key guarantees there is at most one.
        if (cursor != null) if (cursor.moveToFirst()) {
            g = fromCursor(cursor)
        }
        cursor?.close()
        return g
    }

    /**
     * Collects every visa row, with no filter or ordering clause. A null database gives an empty
     * list.
     */
    override fun getAll(): ArrayList<VisaDocument> {
        val list = ArrayList<VisaDocument>()
        val writableDatabase =
            AppDatabase.getInstance()
                ?.getWritableDatabase(
                    AppDatabase.getInstance()
                        ?.password
                )

        val cursor = writableDatabase?.query(
            TABLE_NAME,
            COLUMNS,
            null,
            null,
            null,
            null,
            null
        )
        // On an empty result, isAfterLast is already true after moveToFirst, so nothing is added.
        // A null cursor makes the comparison null, which also ends the loop before it starts.
        cursor?.moveToFirst()
        while (cursor?.isAfterLast == false) {
            list.add(fromCursor(cursor))
            cursor.moveToNext()
        }
        cursor?.close()
        return list
    }

    /**
     * Fills a new VisaDocument from the cursor's current row, so the cursor must already be
     * positioned on a row. getColumnIndexOrThrow throws IllegalArgumentException for a column that
     * is missing from the query's projection, so any column read here must also appear in COLUMNS.
     */
    override fun fromCursor(cursor: Cursor): VisaDocument {
        val g = VisaDocument()

        g.uuid = cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.uuidVisa))
        g.numVisa = cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.numVisa))
        g.fullName = cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.fullName))
        g.nationalidad = cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.nationalidad))
        g.birthdate = cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.birthdate))
        g.gender = cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.gender))
        g.expeditionDate =
            cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.expeditionDate))
        g.expirationDate =
            cursor.getString(cursor.getColumnIndexOrThrow(VisaColumns.expirationDate))
        g.imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(VisaColumns.imgFrontal))
        g.imgTrasera = cursor.getBlob(cursor.getColumnIndexOrThrow(VisaColumns.imgTrasera))
        g.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(VisaColumns.createdAt))
        g.modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(VisaColumns.modifiedAt))
        return g
    }

    companion object {
        /**
         * Table name used by the schema, the upgrade drop and every query in this class.
         */
        private val TABLE_NAME: String = "Visa"
    }
}
