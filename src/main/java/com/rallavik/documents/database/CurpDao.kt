/*
 * Stores CURP documents in the Curp table. createTable and onUpgrade receive the database from
 * AppDatabase during creation or upgrade, while the CRUD methods fetch the process-wide
 * AppDatabase and open it with its password on every call. update and findById find rows by
 * uuidCurp, but delete removes them by numCurp, and both columns are unique. fromCursor maps one
 * cursor row back to a CurpDocument and serves findById and getAll.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.CurpDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class CurpDao : TypedBase<CurpDocument>() {
    object CurpColumns {
        val uuidCurp = "uuidCurp"
        val fullName = "fullName"
        val numCurp = "numCurp"
        val expeditionDate = "expeditionDate"
        val imgFrontal = "imgFrontal"
        val imgTrasera = "imgTrasera"
        val createdAt = "createdAt"
        val modifiedAt = "modifiedAt"
    }

    /**
     * Projection for the queries; fromCursor reads by column name, so this order need not match
     * the CREATE TABLE order.
     */
    private val columns = arrayOf(
        CurpColumns.uuidCurp,
        CurpColumns.fullName,
        CurpColumns.numCurp,
        CurpColumns.expeditionDate,
        CurpColumns.imgFrontal,
        CurpColumns.imgTrasera,
        CurpColumns.createdAt,
        CurpColumns.modifiedAt
    )
    companion object{
        private val tableName = "Curp"
    }
    override fun createTable(db: SQLiteDatabase) {
        // IF NOT EXISTS makes a repeat call a no-op for an existing table; the timestamps default
        // to 0 when an insert omits them.
        val sql = ("CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                CurpColumns.uuidCurp + " TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                CurpColumns.numCurp + " TEXT NOT NULL UNIQUE," +
                CurpColumns.fullName + "  TEXT," +
                CurpColumns.expeditionDate + " TEXT ," +
                CurpColumns.imgFrontal + " BLOB ," +
                CurpColumns.imgTrasera + " BLOB," +
                CurpColumns.createdAt + " INTEGER NOT NULL DEFAULT 0," +
                CurpColumns.modifiedAt + " INTEGER NOT NULL DEFAULT 0" +
                ");")

        AppDatabase.execSql(db, sql)
    }
    override fun insert(curp: CurpDocument): Boolean {
        val db: SQLiteDatabase ?= AppDatabase.getInstance()?.getWritableDatabase(
            AppDatabase.getInstance()?.password
        )
        val contentValues = ContentValues()

        contentValues.put(CurpColumns.uuidCurp, curp.uuid)
        contentValues.put(CurpColumns.numCurp, curp.numCurp)
        contentValues.put(CurpColumns.fullName, curp.fullName)
        contentValues.put(CurpColumns.expeditionDate, curp.expeditionDate)
        contentValues.put(CurpColumns.imgFrontal, curp.imgFrontal)
        contentValues.put(CurpColumns.imgTrasera, curp.imgTrasera)
        contentValues.put(CurpColumns.createdAt, curp.createdAt)
        contentValues.put(CurpColumns.modifiedAt, curp.modifiedAt)

        // insert yields -1 when the row is rejected, for instance a duplicate uuidCurp or numCurp,
        // so the result is false; if no AppDatabase instance is set, db is null and the !! throws
        // NullPointerException.
        val id: Long? = db?.insert(tableName, null, contentValues)
        return id!! > 0
    }

    override fun update(curp: CurpDocument):Boolean{
        val db: SQLiteDatabase?= AppDatabase.getInstance()?.getWritableDatabase(
            AppDatabase.getInstance()?.password
        )
        // uuidCurp is left out, so the key never changes; createdAt is overwritten with whatever
        // the document holds.
        val contentValues = ContentValues()
        contentValues.put(CurpColumns.numCurp, curp.numCurp)
        contentValues.put(CurpColumns.fullName, curp.fullName)
        contentValues.put(CurpColumns.expeditionDate, curp.expeditionDate)
        contentValues.put(CurpColumns.imgFrontal, curp.imgFrontal)
        contentValues.put(CurpColumns.imgTrasera, curp.imgTrasera)
        contentValues.put(CurpColumns.createdAt, curp.createdAt)
        contentValues.put(CurpColumns.modifiedAt, curp.modifiedAt)

        val id: Int? =  db?.update(tableName,contentValues,CurpColumns.uuidCurp+" = ?",
            arrayOf(curp.uuid)
        )
        // True when at least one row matched the uuid; zero matches give false.
        return id!! > 0
    }

    override fun onUpgrade(db: SQLiteDatabase, v: Int) {
        // Only the step to version 5 rebuilds this table from the current createTable schema;
        // other versions leave it untouched.
        if( v==5) {
            DatabaseUtils2.dropTable(db, tableName)
            createTable(db)
            return
        }
    }

    fun count():Int?{
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val countQuery="SELECT COUNT(*) FROM $tableName"
        // longForQuery returns the single COUNT(*) value, which is then narrowed to Int.
        val cnt=  DatabaseUtils.longForQuery(db, countQuery, null).toInt()
        return  cnt

    }

    override fun delete(curp: CurpDocument){
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // Matches on numCurp rather than uuid; with no instance set, db is null and nothing is
        // deleted.
        db?.delete(
            tableName,
            CurpColumns.numCurp+" = ?",
            arrayOf(curp.numCurp))
    }


    override fun findById(uuid: String?):CurpDocument? {
        var curpDocument : CurpDocument ?=null
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val whereArgs= arrayOf(uuid)

        val table = tableName
        val whereClause =  CurpColumns.uuidCurp+"= ?"

        val cursor: Cursor? = db?.query(
            table,
            columns,
            whereClause,
            whereArgs,
            null,
            null,
            null
        )
        cursor?.let{
            // uuidCurp is unique, so at most one row can match; no match, or a null db, returns
            // null.
            if(cursor.moveToFirst()){

                curpDocument = fromCursor(cursor)
            }
            cursor.close()
        }
        return curpDocument
    }

    override fun getAll(): ArrayList<CurpDocument> {
        val result = arrayListOf<CurpDocument>()
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val cursor: Cursor? = db?.query(
            tableName,
            columns,
            null,
            null,
            null,
            null,
            null) //orderBy

        cursor?.let{
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list comes back.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val now: CurpDocument = fromCursor(cursor)
                result.add(now)
                cursor.moveToNext()
            }
            cursor.close()
        }
        return result
    }

    override fun fromCursor(cursor: Cursor ): CurpDocument {
        val curp = CurpDocument()

        // Columns are looked up by name; getColumnIndexOrThrow throws if the projection lacks one.
        curp.uuid= cursor.getString(cursor.getColumnIndexOrThrow(CurpColumns.uuidCurp ))
        curp.fullName= cursor.getString(cursor.getColumnIndexOrThrow(CurpColumns.fullName ))
        curp.numCurp= cursor.getString(cursor.getColumnIndexOrThrow(CurpColumns.numCurp ))
        curp.expeditionDate= cursor.getString(cursor.getColumnIndexOrThrow(CurpColumns.expeditionDate ))
        curp.imgFrontal= cursor.getBlob(cursor.getColumnIndexOrThrow(CurpColumns.imgFrontal ))
        curp.imgTrasera= cursor.getBlob(cursor.getColumnIndexOrThrow(CurpColumns.imgTrasera ))
        curp.createdAt= cursor.getLong(cursor.getColumnIndexOrThrow(CurpColumns.createdAt ))
        curp.modifiedAt= cursor.getLong(cursor.getColumnIndexOrThrow(CurpColumns.modifiedAt ))

        return curp
    }


}
