/*
 * Keeps config rows in a table of the encrypted config database, each keyed by a uuid and stamped
 * with created and updated times in milliseconds. ConfigDatabaseHelper calls createSchema when the
 * database is created, migrate on upgrade and setDatabase on each open. saveSession checks for the
 * row through a handle it opens from the helper, then inserts or updates through the handle from
 * setDatabase. getSession and the write paths return null or false while that handle is unset.
 */
package com.rallavik.messenger.database

import android.content.ContentValues
import com.rallavik.messenger.cache.SessionStore
import com.rallavik.messenger.cache.settings.Config
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class ConfigStore : ServiceMarker, SessionStore {

    private var database: SQLiteDatabase? = null

    /**
     * getSession uses this column list, and readConfig looks up all four names, so each must stay
     * in it.
     */
    private val columns =
        arrayOf(ConfigFields.uuid, ConfigFields.value, ConfigFields.createdAt, ConfigFields.updatedAt)

    fun setDatabase(db: SQLiteDatabase) {
        this.database = db
    }

    /**
     * Create config table.
     * @param db Sqlite database manager.
     * @param insertDefault Insert default setting.
     */
    fun createSchema(db: SQLiteDatabase, insertDefault: Boolean) {
        createTable(db)
        if (insertDefault) {
            insertDefaults(db)
        }
    }

    fun migrate(db: SQLiteDatabase, version: Int) {
        if (version == 1) {
            createTable(db)
        }
    }

    fun createTable(db: SQLiteDatabase) {
        val sql =
            "CREATE TABLE IF NOT EXISTS $tableName (${ConfigFields.uuid} TEXT PRIMARY KEY ASC NOT NULL UNIQUE, ${ConfigFields.value} TEXT, ${ConfigFields.createdAt} REAL, ${ConfigFields.updatedAt} REAL);"
        ConfigDatabaseHelper.execSql(db, sql)
    }

    /**
     * Check if in DB exist config.
     * @param uuid Uuid of config.
     * @return True if exist, false otherwise.
     */
    fun hasConfig(uuid: String): Boolean {

        val database = ConfigDatabaseHelper.instance
            .getWritableDatabase(ConfigDatabaseHelper.databaseKey)

        val selectionArgs = arrayOf(uuid)
        val whereClause = "${ConfigFields.uuid} = ?"

        var hasConfig = false

        // moveToFirst is true only when a row matches, and uuid is the primary key, so a match
        // means exactly one row.
        val c = database.query(tableName, arrayOf(ConfigFields.uuid), whereClause, selectionArgs, null, null, null)

        if (c.moveToFirst()) {
            val count = c.count
            if (count > 0) {
                hasConfig = true
            }
        }
        c.close()

        return hasConfig
    }

    /**
     * Runs only from createSchema when insertDefault is true, which onCreate passes; both rows get
     * the same time as their created and updated stamp.
     */
    private fun insertDefaults(database: SQLiteDatabase) {

        val currentMillis = System.currentTimeMillis()

        database.execSQL(
            "${insertPrefix()} VALUES " +
                    "('f46107d8-ccb4-4e6f-bb25-8c1e54a04176', 'false', $currentMillis, $currentMillis)"
        )

        database.execSQL(
            "${insertPrefix()} VALUES " +
                    "('91356ba8-f6aa-4e85-816f-e502e43f60e7', 'mySecretDB', $currentMillis, $currentMillis)"
        )

    }

    /**
     * updatedAt is listed before createdAt; insertDefaults passes the same millis for both, so the
     * order of these two does not change the stored values.
     */
    private fun insertPrefix(): String {
        return "INSERT INTO " +
                "$tableName " +
                "(${ConfigFields.uuid}, ${ConfigFields.value}, ${ConfigFields.updatedAt}, ${ConfigFields.createdAt})"
    }

    private fun insertConfig(config: Config) : Boolean {

        var result = false

        database?.also {database ->

            val values = ContentValues().also {
                val currentMillis = System.currentTimeMillis()
                it.put(ConfigFields.uuid, config.uuid)
                it.put(ConfigFields.value, config.value)
                it.put(ConfigFields.createdAt, currentMillis)
                it.put(ConfigFields.updatedAt, currentMillis)
            }

            // insert returns the new row id, or -1 on failure, so a failed insert such as a
            // duplicate uuid gives false.
            result = database.insert(tableName, null, values) > 0

        } ?: return result

        return result
    }

    /**
     * Changes only value and updatedAt and leaves createdAt as first stored; returns false when no
     * row has this uuid or the handle is unset.
     */
    private fun updateConfig(config: Config): Boolean {
        var result = false
        database?.also {database ->
            val values = ContentValues().also {
                it.put(ConfigFields.value, config.value)
                it.put(ConfigFields.updatedAt, System.currentTimeMillis())
            }

            val count = database.update(
                tableName, values, "${ConfigFields.uuid} = ?", arrayOf(config.uuid)
            )

            if (count > 0) {
                result = true
            }
        } ?: return result

        return result
    }

    /**
     * Save config.
     * @param config Config to save.
     * @return True, if success. False otherwise.
     */
    override fun saveSession(config: Config): Boolean {
        // For a new uuid before setDatabase has run, hasConfig still works through its own handle,
        // but insertConfig returns false.
        return if (hasConfig(config.uuid)) {
            updateConfig(config)
        } else {
            insertConfig(config)
        }
    }

    /**
     * Get setting by unique id.
     * @return [Config].
     */
    override fun getSession(uuid: String): Config? {

      // Copied to a local so the null check holds for the whole block, since the field is a var.
      val db = database
      if (db != null) {
          val selectionArgs = arrayOf(uuid)
          val whereClause = "${ConfigFields.uuid} = ?"

          // null as the "group by" and "having" clauses are not needed
          val c = db.query(
              tableName, columns, whereClause, selectionArgs, null, null, null
          )

          if (c.moveToFirst()) {
              val config = readConfig(c)
              c.close()
              return config
          }

          c.close()
      }

        return null
    }

    private fun readConfig(cursor: Cursor): Config {

        // createdAt goes through the constructor, while value and updatedAt are set afterwards;
        // columns holds all four names, so no index lookup here returns -1.
        val config = Config(
            cursor.getString(cursor.getColumnIndex(ConfigFields.uuid)),
            cursor.getLong(cursor.getColumnIndex(ConfigFields.createdAt))
        )
        config.value = cursor.getString(cursor.getColumnIndex(ConfigFields.value))
        config.updatedAt = cursor.getLong(cursor.getColumnIndex(ConfigFields.updatedAt))
        return config

    }



    private object ConfigFields {
        var uuid = "uuid"
        var value = "value"
        var createdAt = "createdAt"
        var updatedAt = "updatedAt"
    }

    companion object {

        private var tableName = "config"

    }

}
