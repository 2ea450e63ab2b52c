/*
 * Maps PrescriptionDocument objects to and from the encrypted Recetas table, following the same
 * pattern as the passport data access. createTable and onUpgrade work on a database passed in by
 * the caller, and the other methods open the writable database on each call. Writes copy the model
 * fields into ContentValues keyed by PrescriptionColumns. Reads go through fromCursor using the
 * shared columns projection, and rows are keyed by uuidMedico for update and findById but by
 * medico for delete.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.PrescriptionDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

/**
 * Data access for the Recetas table; like the other DAOs it needs AppDatabase.getInstance() set, or db
 * is null and the !! after the call throws.
 */
class PrescriptionDao : TypedBase<PrescriptionDocument>() {
    override fun createTable(db: SQLiteDatabase) {
        // uuidMedico is the primary key and medico is also NOT NULL and UNIQUE, so the table holds
        // at most one prescription per medico value and a second insert with an existing medico is
        // refused. The timestamps default to 0.
        val sql = " CREATE TABLE IF NOT EXISTS " + tableName + " ( " + PrescriptionColumns.uuidMedico + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," + PrescriptionColumns.medico + "  TEXT NOT NULL UNIQUE," + PrescriptionColumns.diagnostico + " TEXT," + PrescriptionColumns.dosis + " TEXT," + PrescriptionColumns.fecha + " TEXT," + PrescriptionColumns.tel + " TEXT," + PrescriptionColumns.imgFrontal + " BLOB ," + PrescriptionColumns.createdAt + " INTEGER NOT NULL DEFAULT 0," + PrescriptionColumns.modifiedAt + " INTEGER NOT NULL DEFAULT 0);"

        AppDatabase.execSql(db, sql)
    }

    override fun insert(fact: PrescriptionDocument): Boolean {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()
        // uuid and medico must both be set by the caller, since both columns are NOT NULL.
        values.put(PrescriptionColumns.uuidMedico, fact.uuid)
        values.put(PrescriptionColumns.medico, fact.medico)
        values.put(PrescriptionColumns.diagnostico, fact.diagnostico)
        values.put(PrescriptionColumns.dosis, fact.dosis)
        values.put(PrescriptionColumns.tel, fact.tel)
        values.put(PrescriptionColumns.fecha, fact.fecha)
        values.put(PrescriptionColumns.imgFrontal, fact.imgFrontal)
        values.put(PrescriptionColumns.createdAt, fact.createdAt)
        values.put(PrescriptionColumns.modifiedAt, fact.modifiedAt)
        val id = db?.insert(tableName, null, values)
        // insert returns -1 when a constraint refuses the row, such as a repeated uuid or medico,
        // and a rowid from 1 upward otherwise, so the Boolean reports whether the prescription was
        // stored.
        return id!! > 0
    }

    override fun update(fact: PrescriptionDocument): Boolean {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = ContentValues()

        // The uuid is written back into its own column, and since the WHERE clause matches that
        // same uuid the key value stays unchanged. Every other column, createdAt included, is
        // replaced by the object's value.
        values.put(PrescriptionColumns.uuidMedico, fact.uuid)
        values.put(PrescriptionColumns.medico, fact.medico)
        values.put(PrescriptionColumns.diagnostico, fact.diagnostico)
        values.put(PrescriptionColumns.dosis, fact.dosis)
        values.put(PrescriptionColumns.tel, fact.tel)
        values.put(PrescriptionColumns.fecha, fact.fecha)
        values.put(PrescriptionColumns.imgFrontal, fact.imgFrontal)
        values.put(PrescriptionColumns.createdAt, fact.createdAt)
        values.put(PrescriptionColumns.modifiedAt, fact.modifiedAt)
        val whereClause: String = PrescriptionColumns.uuidMedico + "= ?"
        val whereArgs = arrayOf<String?>(fact.uuid)
        val rows = db?.update(tableName, values, whereClause, whereArgs)
        // rows is 0 when no prescription has this uuid and at most 1, since uuidMedico is the
        // primary key.
        return rows!! > 0
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int) {
        // Only an upgrade from version 5 rebuilds this table, via DatabaseUtils2.dropTable
        // followed by createTable; other versions leave it alone.
        if (oldVersion == 5) {
            DatabaseUtils2.dropTable(db, tableName)
            createTable(db)
        }
    }

    fun count(): Int? {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val sql: String = "SELECT COUNT(*) FROM $tableName"
        // COUNT(*) returns exactly one row, so longForQuery yields the row total, which is then
        // narrowed to Int.
        val count = DatabaseUtils.longForQuery(db, sql, null)

        return count.toInt()
    }

    override fun delete(fact: PrescriptionDocument) {
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // Deletes by medico rather than uuid; the UNIQUE constraint on medico means at most one
        // row goes, and the deleted count is not returned to the caller.
        db?.delete(
            tableName,  //Nombre de la tabla
            PrescriptionColumns.medico + " = ?",
            arrayOf<String?>(fact.medico)
        ) //Condiciones
    }

    /**
     * Encuentra una receta por su uuid
     *
     * @param uuid uuid de la receta
     * @return el objeto receta encontrado
     */
    override fun findById(uuid: String?): PrescriptionDocument {
        // A fresh empty PrescriptionDocument is returned unchanged when no row matches, so callers
        // get an object with unset fields, never null.
        var prescriptionDocument: PrescriptionDocument = PrescriptionDocument()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val values = arrayOf<String?>(uuid)
        val selection: String = PrescriptionColumns.uuidMedico + "= ?"
        val c = db?.query(
            tableName,
            columns, selection, values,
            null,
            null,
            null
        )
        if (c != null) {
            if (c.moveToFirst()) {
                prescriptionDocument = fromCursor(c)
            }
            c.close() //We've read the results and don't need the cursor anymore
        }
        return prescriptionDocument
    }

    /**
     * Obtiene la lista de todas las recetas almacenadas
     *
     * @return lista de recetas
     */
    override fun getAll(): ArrayList<PrescriptionDocument> {
        val prescriptionList: ArrayList<PrescriptionDocument> = ArrayList<PrescriptionDocument>()
        val db = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // No orderBy is given, so prescriptions come back in SQLite's own order.
        val c = db?.query(
            tableName,
            columns,  /*columns*/
            null,  /*selection*/
            null,  /*selectionArgs*/
            null,  /*groupBy*/
            null,  /*having*/
            null
        ) /*orderBy*/
        if (c != null) {
            // If the table is empty, moveToFirst fails and isAfterLast is already true, so the
            // loop is skipped and the empty list is returned.
            c.moveToFirst()
            while (!c.isAfterLast) {
                val prescriptionDocument: PrescriptionDocument = fromCursor(c!!)
                prescriptionList.add(prescriptionDocument)
                c.moveToNext()
            }
            c.close() //We've read the results and don't need the cursor anymore
        }
        return prescriptionList
    }

    /**
     * Convierte el cursor en el objeto recetado
     *
     * @param c cursor recibido
     * @return objeto recetado
     */
    override fun fromCursor(c: Cursor): PrescriptionDocument {
        // Fields are filled by column name through getColumnIndexOrThrow, so the cursor must
        // include all nine names from columns; a missing one throws IllegalArgumentException.
        // Nullable text and blob columns yield null, while createdAt and modifiedAt are NOT NULL.
        val prescriptionDocument: PrescriptionDocument = PrescriptionDocument()

        prescriptionDocument.uuid = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.uuidMedico
                )
            )
        )
        prescriptionDocument.medico = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.medico
                )
            )
        )
        prescriptionDocument.diagnostico = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.diagnostico
                )
            )
        )
        prescriptionDocument.dosis = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.dosis
                )
            )
        )
        prescriptionDocument.fecha = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.fecha
                )
            )
        )
        prescriptionDocument.tel = (
            c.getString(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.tel
                )
            )
        )
        prescriptionDocument.imgFrontal = (
            c.getBlob(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.imgFrontal
                )
            )
        )
        prescriptionDocument.createdAt = (
            c.getLong(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.createdAt
                )
            )
        )
        prescriptionDocument.modifiedAt = (
            c.getLong(
                c.getColumnIndexOrThrow(
                    PrescriptionColumns.modifiedAt
                )
            )
        )

        return prescriptionDocument
    }

    /**
     * Each public property is a getter that reads its private constant, declared at the end of the
     * object, on every call. The getters run only after the object is initialised, so the later
     * declarations do not matter.
     */
    object PrescriptionColumns {
        val uuidMedico: String
            get() {
                return PrescriptionDao.PrescriptionColumns.uuidMedicoColumn
            }

        val medico: String
            get() {
                return PrescriptionDao.PrescriptionColumns.medicoColumn
            }

        val diagnostico: String
            get() {
                return PrescriptionDao.PrescriptionColumns.diagnosticoColumn
            }

        val dosis: String
            get() {
                return PrescriptionDao.PrescriptionColumns.dosisColumn
            }

        val fecha: String
            get() {
                return PrescriptionDao.PrescriptionColumns.fechaColumn
            }

        val tel: String
            get() {
                return PrescriptionDao.PrescriptionColumns.telColumn
            }

        val imgFrontal: String
            get() {
                return PrescriptionDao.PrescriptionColumns.imgFrontalColumn
            }

        val createdAt: String
            get() {
                return PrescriptionDao.PrescriptionColumns.createdAtColumn
            }

        val modifiedAt: String
            get() {
                return PrescriptionDao.PrescriptionColumns.modifiedAtColumn
            }

        private val uuidMedicoColumn: String = "uuidMedico"
        private val medicoColumn: String = "medico"
        private val diagnosticoColumn: String = "diagnostico"
        private val dosisColumn: String = "dosis"
        private val fechaColumn: String = "fecha"
        private val telColumn: String = "tel"
        private val imgFrontalColumn: String = "imgFrontal"
        private val createdAtColumn: String = "createdAt"
        private val modifiedAtColumn: String = "modifiedAt"
    }

    companion object {

        /**
         * Shared by all instances through the companion object.
         */
        private val tableName: String = "Recetas"
    }

    /**
     * Projection used by findById and getAll; it must keep every name that fromCursor reads.
     */
    private val columns: Array<String?> = arrayOf<String?>(
        PrescriptionColumns.uuidMedico,
        PrescriptionColumns.medico,
        PrescriptionColumns.diagnostico,
        PrescriptionColumns.dosis,
        PrescriptionColumns.fecha,
        PrescriptionColumns.tel,
        PrescriptionColumns.imgFrontal,
        PrescriptionColumns.createdAt,
        PrescriptionColumns.modifiedAt
    )
}
