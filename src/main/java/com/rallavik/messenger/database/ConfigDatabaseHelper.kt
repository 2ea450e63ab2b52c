/*
 * Opens the encrypted config database through one eagerly built helper and connects it to a shared
 * ConfigStore. Creating the database builds the table with default rows. Each open hands the
 * connection to that store, and each upgrade replays every version step through the store's
 * migrate.
 */
package com.rallavik.messenger.database

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.ChatUtils
import com.orhanobut.logger.Logger
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper

class ConfigDatabaseHelper private constructor() : SQLiteOpenHelper(
    ApplicationSingleton.getContext(), databaseName, null, DATABASE_VERSION,
    databaseHook
) {

    override fun onCreate(db: SQLiteDatabase) {
        configStore.createSchema(db, true)
    }

    /**
     * Until this has run at least once, the store methods that use its own database field return
     * null or false.
     */
    override fun onOpen(sqLiteDatabase: SQLiteDatabase?) {
        super.onOpen(sqLiteDatabase)

        sqLiteDatabase?.also {
            configStore.setDatabase(it)
        } ?: return

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.e("onUpgrade: oldVersion:[$oldVersion] , newVersion:[$newVersion]")
        // Each version after the old one, up to and including the new one, is passed in turn; for
        // example, oldVersion 1 and newVersion 3 call migrate with 2 and then 3.
        for (i in (oldVersion + 1)..newVersion) {
            configStore.migrate(db, i)
        }
    }

    companion object {
        const val DATABASE_VERSION = 1
        var databaseName = "RallavikConfigEncrypt.db"
        val databaseKey = ChatUtils.Helpers.key
        private val databaseHook = object : SQLiteDatabaseHook {
            override fun preKey(database: SQLiteDatabase?) {
                // Before the key
            }

            override fun postKey(database: SQLiteDatabase?) {
                // Migrates the database to the current SQLCipher format unless already enabled
                if (!GeneralPreferences.isSqlcipherEnabled()) {
                    database?.rawExecSQL("PRAGMA cipher_migrate")
                }

            }
        }

        /**
         * A single store instance serves onCreate, onOpen and onUpgrade, and onOpen fills its
         * database field.
         */
        var configStore = ConfigStore()

        @get:JvmName("instanceValue")
        val instance = ConfigDatabaseHelper()

        @JvmStatic
        fun getInstance(): ConfigDatabaseHelper = instance

        fun execSql(db: SQLiteDatabase, sql: String) {
            db.execSQL(sql)
        }
    }
}
