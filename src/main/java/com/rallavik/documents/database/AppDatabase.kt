/*
 * Opens an SQLCipher-encrypted database at schema version 6 and passes table creation and
 * per-version upgrades to the eleven DAOs held in the companion object. One helper is kept as a
 * process-wide instance. The DAOs read it back through getInstance and open the database with its
 * password, so setInstance must run before any DAO query. Constructing a helper also replaces
 * every shared DAO.
 */
package com.rallavik.documents.database

import android.annotation.SuppressLint
import android.content.Context
import com.orhanobut.logger.Logger
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

class AppDatabase (context: Context,
                   val password: String):
    SQLiteOpenHelper(context,DATABASE_NAME,null, version) {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppDatabase?= null

        var passportDao =PassportDao()
        var visaDao =VisaDao()
        var ineDao =IneDao()
        var driverLicenseDao =DriverLicenseDao()
        var curpDao =CurpDao()
        var carInsuranceDao = CarInsuranceDao()
        var healthInsuranceDao = HealthInsuranceDao()
        var invoiceDao =InvoiceDao()
        var serviceDao = ServiceDao()
        var prescriptionDao= PrescriptionDao()
        var othersDao= OthersDao ()
        fun getInstance(): AppDatabase ? {
            return  instance
        }

        fun setInstance(instance: AppDatabase){
            // Only the first helper is kept, and later calls are ignored; assignInstance, by
            // contrast, overwrites unconditionally and accepts null.
            if(getInstance()== null){
                assignInstance(instance)
            }
        }

        fun assignInstance(database: AppDatabase?){
            instance=database
        }

        /**
         * Passed to SQLiteOpenHelper; raising it makes the library call onUpgrade with the stored
         * version as oldVersion.
         */
        private val version=6
        val DATABASE_NAME="RallavikDocumentsEncrypt.db"

        fun getDatabaseName(): String = DATABASE_NAME

        public fun execSql(db: SQLiteDatabase, sql: String){
            db.execSQL(sql)
        }

    }

    init {
        // Every new helper gets fresh DAO instances
        passportDao =PassportDao()
        visaDao =VisaDao()
        ineDao =IneDao()
        driverLicenseDao =DriverLicenseDao()
        curpDao =CurpDao()
        carInsuranceDao = CarInsuranceDao()
        healthInsuranceDao = HealthInsuranceDao()
        invoiceDao =InvoiceDao()
        serviceDao = ServiceDao()
        prescriptionDao= PrescriptionDao()
        othersDao= OthersDao ()
    }

    override fun onCreate(db: SQLiteDatabase) {
        passportDao.createTable(db)
        visaDao.createTable(db)
        ineDao.createTable(db)
        driverLicenseDao.createTable(db)
        curpDao.createTable(db)
        carInsuranceDao.createTable(db)
        healthInsuranceDao.createTable(db)
        invoiceDao.createTable(db)
        serviceDao.createTable(db)
        prescriptionDao.createTable(db)
        othersDao.createTable(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        Logger.d("onOpen")
        super.onOpen(db)
        // Runs after super.onOpen on each open, so foreign-key constraints are not enforced on the
        // connection this helper returns.
        db.execSQL("PRAGMA foreign_keys = OFF;")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if(oldVersion<=newVersion){
            // Steps through every version after the stored one, e.g. old 3 and new 6 give v = 4,
            // 5, 6, and each DAO sees each step in the listed order; the Curp and DriverLicense
            // DAOs act only at v == 5.
            for (v: Int in oldVersion+1..newVersion){

                passportDao.onUpgrade(db, v)
                visaDao.onUpgrade(db, v)
                ineDao.onUpgrade(db, v)
                driverLicenseDao.onUpgrade(db, v)
                curpDao.onUpgrade(db,v)
                carInsuranceDao.onUpgrade(db, v)
                healthInsuranceDao.onUpgrade(db, v)
                invoiceDao.onUpgrade(db, v)
                serviceDao.onUpgrade(db, v)
                prescriptionDao.onUpgrade(db, v)
                othersDao .onUpgrade(db, v)
            }
        }
    }


}
