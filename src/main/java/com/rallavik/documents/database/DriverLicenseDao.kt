/*
 * Keeps driver-license documents in the DriverLicense table, in the same way CurpDao does. Schema
 * work receives the database from AppDatabase's create and upgrade callbacks, and each CRUD call
 * looks up the process-wide AppDatabase and opens it with its stored password. update and findById
 * address a row by uuidDriverLicense, delete addresses it by numFolio, and both columns are
 * unique. fromCursor turns one row into a DriverLicenseDocument through its positional constructor
 * and is shared by findById and getAll.
 */
package com.rallavik.documents.database

import android.content.ContentValues
import com.rallavik.documents.model.DriverLicenseDocument
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase

class DriverLicenseDao : TypedBase<DriverLicenseDocument>() {
    object DriverLicenseColumns {
        val uuidDriverLicense = "uuidDriverLicense"
        val numFolio = "numFolio"
        val fullName = "fullName"
        val address = "address"
        val expeditionDate = "expeditionDate"
        val expirationDate = "expirationDate"
        val typeLicense = "typeLicense"
        val imgFrontal = "imgFrontal"
        val imgTrasera = "imgTrasera"
        val createdAt = "createdAt"
        val modifiedAt = "modifiedAt"

    }

    /**
     * Projection used by findById and getAll; it lists all eleven columns, and fromCursor needs
     * each one or getColumnIndexOrThrow throws.
     */
    private val columns = arrayOf(
        DriverLicenseColumns.uuidDriverLicense,
        DriverLicenseColumns.numFolio,
        DriverLicenseColumns.fullName,
        DriverLicenseColumns.address,
        DriverLicenseColumns.expeditionDate,
        DriverLicenseColumns.expirationDate,
        DriverLicenseColumns.typeLicense,
        DriverLicenseColumns.imgFrontal,
        DriverLicenseColumns.imgTrasera,
        DriverLicenseColumns.createdAt,
        DriverLicenseColumns.modifiedAt
    )
    companion object{
        private val tableName="DriverLicense"
    }

    override fun createTable(db: SQLiteDatabase) {
        // IF NOT EXISTS leaves an existing table alone, so a repeat call changes nothing;
        // createdAt and modifiedAt fall back to 0 when omitted. numFolio is NOT NULL, so a
        // document without it cannot be inserted.
        val sql = ("CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                DriverLicenseColumns.uuidDriverLicense + "  TEXT PRIMARY KEY ASC NOT NULL UNIQUE," +
                DriverLicenseColumns.numFolio + "  TEXT NOT NULL UNIQUE," +
                DriverLicenseColumns.fullName + " TEXT," +
                DriverLicenseColumns.address + " TEXT," +
                DriverLicenseColumns.expeditionDate + " TEXT ," +
                DriverLicenseColumns.expirationDate + " TEXT," +
                DriverLicenseColumns.typeLicense + " TEXT," +
                DriverLicenseColumns.imgFrontal + " BLOB ," +
                DriverLicenseColumns.imgTrasera + " BLOB," +
                DriverLicenseColumns.createdAt + " INTEGER NOT NULL DEFAULT 0," +
                DriverLicenseColumns.modifiedAt + " INTEGER NOT NULL DEFAULT 0" +
                ");")

        AppDatabase.execSql(db, sql)
    }
    override fun insert(driverLicense: DriverLicenseDocument): Boolean {
        val db: SQLiteDatabase ?= AppDatabase.getInstance()?.getWritableDatabase(
            AppDatabase.getInstance()?.password
        )
        val contentValues = ContentValues()

        contentValues.put(DriverLicenseColumns.uuidDriverLicense, driverLicense.uuid)
        contentValues.put(DriverLicenseColumns.numFolio, driverLicense.numFolio)
        contentValues.put(DriverLicenseColumns.fullName, driverLicense.fullName)
        contentValues.put(DriverLicenseColumns.address, driverLicense.address)
        contentValues.put(DriverLicenseColumns.expeditionDate, driverLicense.expeditionDate)
        contentValues.put(DriverLicenseColumns.expirationDate, driverLicense.expirationDate)
        contentValues.put(DriverLicenseColumns.typeLicense, driverLicense.typeLicense)
        contentValues.put(DriverLicenseColumns.imgFrontal, driverLicense.imgFrontal)
        contentValues.put(DriverLicenseColumns.imgTrasera, driverLicense.imgTrasera)
        contentValues.put(DriverLicenseColumns.createdAt, driverLicense.createdAt)
        contentValues.put(DriverLicenseColumns.modifiedAt, driverLicense.modifiedAt)

        // A rejected row, such as a repeated uuidDriverLicense or numFolio or a null numFolio,
        // makes insert return -1 and the method false; a null db makes the !! throw
        // NullPointerException.
        val id: Long? = db?.insert(tableName, null, contentValues)
        return id!! > 0
    }

    override fun update(driverLicense: DriverLicenseDocument):Boolean{
        val db: SQLiteDatabase?= AppDatabase.getInstance()?.getWritableDatabase(
            AppDatabase.getInstance()?.password
        )
        // The uuid column is not set, so the key stays fixed while every other column, createdAt
        // included, is overwritten from the document.
        val contentValues = ContentValues()
        contentValues.put(DriverLicenseColumns.numFolio, driverLicense.numFolio)
        contentValues.put(DriverLicenseColumns.fullName, driverLicense.fullName)
        contentValues.put(DriverLicenseColumns.address, driverLicense.address)
        contentValues.put(DriverLicenseColumns.expeditionDate, driverLicense.expeditionDate)
        contentValues.put(DriverLicenseColumns.expirationDate, driverLicense.expirationDate)
        contentValues.put(DriverLicenseColumns.typeLicense, driverLicense.typeLicense)
        contentValues.put(DriverLicenseColumns.imgFrontal, driverLicense.imgFrontal)
        contentValues.put(DriverLicenseColumns.imgTrasera, driverLicense.imgTrasera)
        contentValues.put(DriverLicenseColumns.createdAt, driverLicense.createdAt)
        contentValues.put(DriverLicenseColumns.modifiedAt, driverLicense.modifiedAt)


        val id: Int? =  db?.update(tableName,contentValues, DriverLicenseColumns.uuidDriverLicense+" = ?",
            arrayOf(driverLicense.uuid!!)
        )
        return id!! > 0
    }

    override fun onUpgrade(db: SQLiteDatabase, v: Int) {
        // Version 5 is the only step that touches this table: it is dropped through DatabaseUtils2
        // and recreated with the current schema, e.g. an upgrade from 4 to 6 rebuilds it once at v
        // = 5.
        if( v==5) {
            DatabaseUtils2.dropTable(db, tableName)
            createTable(db)
            return
        }
    }

    fun count():Int?{
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        val countQuery="SELECT COUNT(*) FROM $tableName"
        // COUNT(*) without grouping always returns one row, whose value longForQuery reads and
        // toInt narrows.
        val cnt=  DatabaseUtils.longForQuery(db, countQuery, null).toInt()
        return  cnt

    }

    override fun delete(driverLicense: DriverLicenseDocument){
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)
        // Rows are matched by numFolio, not uuid; with a database open, the !! throws for a
        // document without one, and a null db skips the call.
        db?.delete(
            tableName,
            DriverLicenseColumns.numFolio+" = ?",
            arrayOf(driverLicense.numFolio!!))
    }


    override fun findById(uuid: String?): DriverLicenseDocument?{
        var driverDocument: DriverLicenseDocument ?= null
        val db: SQLiteDatabase? = AppDatabase.getInstance()?.getWritableDatabase(AppDatabase.getInstance()?.password)

        val whereArgs= arrayOf(uuid)

        val table = tableName
        val whereClause =  DriverLicenseColumns.uuidDriverLicense+"= ?"

        // whereArgs carries the uuid as a bound parameter, so its value is never spliced into the
        // SQL text.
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
            // The uuid is unique, so moveToFirst finds at most one row; otherwise, or with a null
            // db, the result stays null.
            if(cursor.moveToFirst()){

                driverDocument  = fromCursor(cursor)
            }
            cursor.close()
        }
        return driverDocument
    }

    override fun getAll(): ArrayList<DriverLicenseDocument> {
        val result = arrayListOf<DriverLicenseDocument>()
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
            // For no rows moveToFirst returns false and isAfterLast is already true, so the loop
            // never runs and the list is empty; with a null db the list is empty too.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val now: DriverLicenseDocument = fromCursor(cursor)
                result.add(now)
                cursor.moveToNext()
            }
            cursor.close()
        }
        return result
    }

    override fun fromCursor(cursor: Cursor ): DriverLicenseDocument {

        // Every column is read by name, so the order of the projection does not matter; NULL TEXT
        // columns come back as null strings.
        val uuidDriverLicense = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.uuidDriverLicense ))
        val numFolio = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.numFolio ))
        val fullName = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.fullName ))
        val address = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.address ))
        val expeditionDate = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.expeditionDate ))
        val expirationDate = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.expirationDate ))
        val typeLicense = cursor.getString(cursor.getColumnIndexOrThrow(DriverLicenseColumns.typeLicense ))
        val imgFrontal = cursor.getBlob(cursor.getColumnIndexOrThrow(DriverLicenseColumns.imgFrontal ))
        val imgTrasera = cursor.getBlob(cursor.getColumnIndexOrThrow(DriverLicenseColumns.imgTrasera ))
        val createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(DriverLicenseColumns.createdAt ))
        val modifiedAt = cursor.getLong(cursor.getColumnIndexOrThrow(DriverLicenseColumns.modifiedAt ))

        // The arguments follow the constructor's parameter order; swapping two String arguments
        // here would still compile yet store values in the wrong fields.
        return DriverLicenseDocument(uuidDriverLicense, numFolio, fullName, address, expeditionDate, expirationDate,
            typeLicense, imgFrontal,  imgTrasera, createdAt, modifiedAt)
    }


}
