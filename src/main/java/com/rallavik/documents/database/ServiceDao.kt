/*
 * Stores ServiceDocument records in the Servicios table of the SQLCipher database and reads them
 * back. createTable and onUpgrade build the schema from the ServiceColumns names. insert and
 * update turn a document into ContentValues keyed by the same names. findById and getAll query the
 * COLUMNS projection and map each row back through fromCursor. Every data method opens the
 * database itself through the AppDatabase singleton and its password, while createTable and
 * onUpgrade work only on the handle they are given. Rows are found and updated by uuid, but delete
 * matches on the contract number.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.ServiceDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class ServiceDao : TypedBase<ServiceDocument>() {
    /**
     * These names are used in the CREATE TABLE text, as ContentValues keys and in cursor lookups,
     * so renaming one changes the schema and the mapping together. Because of IF NOT EXISTS, a
     * table that already exists keeps its old column names until it is dropped and recreated.
     */
    object ServiceColumns {
        val uuidServices: String = "uuidServices"
        val servicio: String = "servicio"
        val numContract: String = "numContract"
        val numClient: String = "numClient"
        val numDevice: String = "numDevice"
        val tel: String = "tel"
        val imgFrontal: String = "imgFrontal"
        val imgTrasera: String = "imgTrasera"
        val createdAt: String = "createdAt"
        val modifiedAt: String = "modifiedAt"
    }

    /**
     * Projection for findById and getAll. fromCursor looks up each column by name, so the order
     * here does not have to match the table's column order.
     */
    private val COLUMNS = arrayOf(
        ServiceColumns.uuidServices,
        ServiceColumns.servicio,
        ServiceColumns.numContract,
        ServiceColumns.numClient,
        ServiceColumns.numDevice,
        ServiceColumns.tel,
        ServiceColumns.imgFrontal,
        ServiceColumns.imgTrasera,
        ServiceColumns.createdAt,
        ServiceColumns.modifiedAt
    )

    /**
     * Builds the statement by appending one column clause at a time; only the last column has no
     * trailing comma before the closing parenthesis. uuidServices is the primary key, and
     * numContract is NOT NULL and UNIQUE, so two services with the same contract number cannot
     * both be stored.
     */
    override fun createTable(db: SQLiteDatabase) {
        var s = " CREATE TABLE IF NOT EXISTS $TABLE_NAME ( "
        s += "${ServiceColumns.uuidServices}  TEXT PRIMARY KEY ASC NOT NULL UNIQUE,"
        s += "${ServiceColumns.numContract}  TEXT NOT NULL UNIQUE,"
        s += "${ServiceColumns.numClient} TEXT,"
        s += "${ServiceColumns.numDevice} TEXT,"
        s += "${ServiceColumns.servicio} TEXT,"
        s += "${ServiceColumns.tel} TEXT,"
        s += "${ServiceColumns.imgFrontal} BLOB ,"
        s += "${ServiceColumns.imgTrasera} BLOB,"
        // Both timestamps fall back to 0 when an insert leaves them out.
        s += "${ServiceColumns.createdAt} INTEGER NOT NULL DEFAULT 0,"
        s += "${ServiceColumns.modifiedAt} INTEGER NOT NULL DEFAULT 0"
        s += ");"
        AppDatabase.execSql(db, s)
    }

    /**
     * Maps every field of the document to its column and inserts one row. SQLiteDatabase.insert
     * returns the new rowid, or -1 when a constraint fails. A duplicate uuid or contract number
     * therefore gives false rather than an exception. If the database could not be opened, l is
     * null and the !! throws.
     */
    override fun insert(fact: ServiceDocument): Boolean {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        val values = ContentValues()
        values.put(ServiceColumns.uuidServices, fact.uuid)
        values.put(ServiceColumns.numContract, fact.numContract)
        values.put(ServiceColumns.numClient, fact.numClient)
        values.put(ServiceColumns.servicio, fact.servicio)
        values.put(ServiceColumns.tel, fact.tel)
        values.put(ServiceColumns.numDevice, fact.numDevice)
        values.put(ServiceColumns.imgFrontal, fact.imgFrontal)
        values.put(ServiceColumns.imgTrasera, fact.imgTrasera)
        values.put(ServiceColumns.createdAt, fact.createdAt)
        values.put(ServiceColumns.modifiedAt, fact.modifiedAt)

        val l = writableDatabase?.insert(TABLE_NAME, null, values)
        return l!! > 0
    }

    /**
     * Rewrites all columns of the row whose uuid equals fact.uuid. The uuid is also put into the
     * values, but with the same value as the WHERE argument, so the key does not change. update
     * returns the number of rows changed: 1 for a match, or 0 when no row has that uuid, which
     * gives false.
     */
    override fun update(fact: ServiceDocument): Boolean {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        val values = ContentValues()
        values.put(ServiceColumns.uuidServices, fact.uuid)
        values.put(ServiceColumns.numContract, fact.numContract)
        values.put(ServiceColumns.numClient, fact.numClient)
        values.put(ServiceColumns.servicio, fact.servicio)
        values.put(ServiceColumns.tel, fact.tel)
        values.put(ServiceColumns.numDevice, fact.numDevice)
        values.put(ServiceColumns.imgFrontal, fact.imgFrontal)
        values.put(ServiceColumns.imgTrasera, fact.imgTrasera)
        values.put(ServiceColumns.createdAt, fact.createdAt)
        values.put(ServiceColumns.modifiedAt, fact.modifiedAt)

        val i = writableDatabase?.update(
            TABLE_NAME,
            values, ServiceColumns.uuidServices
                    + "= ?",
            arrayOf(
                fact.uuid
            )
        )
        return i!! > 0
    }

    /**
     * Runs a single SELECT COUNT(*). longForQuery reads the first column of the first result row,
     * and the Long is narrowed to Int. The declared Int? is never null on this path.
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
            // Dropping the table discards every stored service, so no rows from version 5 are
            // carried over. For any other old version the table is left as it is.
            DatabaseUtils2.dropTable(
                db,
                TABLE_NAME
            )
            createTable(db)
        }
    }

    /**
     * Removes rows by contract number, not by uuid, so a document whose numContract is null throws
     * at the !!. Because the column is UNIQUE, at most one row matches. The count of deleted rows
     * is discarded, so a missing row goes unnoticed.
     */
    override fun delete(fact: ServiceDocument) {
        val writableDatabase =
            AppDatabase.getInstance()?.getWritableDatabase(
                AppDatabase.getInstance()
                    ?.password
            )

        writableDatabase?.delete(
            TABLE_NAME,
            "${ServiceColumns.numContract} = ?",
            arrayOf(fact.numContract!!)
        )
    }

    /**
     * Looks up one row by uuid. On a miss, or when the database or cursor is null, the method
     * returns a freshly constructed empty ServiceDocument rather than null. Callers must therefore
     * inspect its fields to tell a miss from a stored record.
     */
    override fun findById(id: String?): ServiceDocument {
        var g = ServiceDocument()
        val writableDatabase =
            AppDatabase.getInstance()
                ?.getWritableDatabase(
                    AppDatabase.getInstance()
                        ?.password
                )

        val whereArgs: Array<String?> =
            arrayOf(id)
        val whereClause =
            ServiceColumns.uuidServices + "= ?"

        val cursor = writableDatabase?.query(
            TABLE_NAME,
            COLUMNS,
            whereClause,
            whereArgs,
            null,
            null,
            null
        )

        // On an empty result, moveToFirst returns false and g stays the blank document. Only the
        // first row is read, which is the only possible row because uuid is the primary key.
        if (cursor != null) if (cursor.moveToFirst()) {
            g = fromCursor(cursor)
        }
        cursor?.close()
        return g
    }

    /**
     * Returns every service row with no filter or ordering clause. A null database yields an empty
     * list.
     */
    override fun getAll(): ArrayList<ServiceDocument> {
        val list = ArrayList<ServiceDocument>()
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
        // On an empty result, moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs. A null cursor makes the comparison null, which also skips the loop.
        cursor?.moveToFirst()
        while (cursor?.isAfterLast == false) {
            list.add(fromCursor(cursor))
            cursor.moveToNext()
        }
        cursor?.close()
        return list
    }

    /**
     * Builds a document from the row the cursor currently points at, so the caller must have
     * positioned the cursor first. getColumnIndexOrThrow throws IllegalArgumentException when a
     * column is missing from the projection, so every column read here must also be listed in
     * COLUMNS.
     */
    override fun fromCursor(cursor: Cursor): ServiceDocument {
        val g = ServiceDocument()

        g.uuid = cursor.getString(cursor.getColumnIndexOrThrow(ServiceColumns.uuidServices))
        g.numContract = cursor.getString(cursor.getColumnIndexOrThrow(ServiceColumns.numContract))
        g.numClient = cursor.getString(cursor.getColumnIndexOrThrow(ServiceColumns.numClient))
        g.servicio = cursor.getString(cursor.getColumnIndexOrThrow(ServiceColumns.servicio))
        g.numDevice = cursor.getString(cursor.getColumnIndexOrThrow(ServiceColumns.numDevice))
        g.tel = cursor.getString(cursor.getColumnIndexOrThrow(ServiceColumns.tel))
        g.imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(ServiceColumns.imgFrontal))
        g.imgTrasera = cursor.getBlob(cursor.getColumnIndexOrThrow(ServiceColumns.imgTrasera))
        g.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(ServiceColumns.createdAt))
        g.modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(ServiceColumns.modifiedAt))
        return g
    }

    companion object {
        /**
         * Single table name used by createTable, onUpgrade and every query in this class.
         */
        private val TABLE_NAME = "Servicios"
    }
}
