/*
 * Keeps one Room database of OfficeDay rows for the whole process. getInstance delegates to
 * getDatabase, which builds the instance lazily with double-checked locking on a volatile field.
 * The builder allows queries on the main thread and attaches a callback. That callback inserts the
 * seven officeHours defaults when the database file is first created. The officeHours property
 * simply forwards to the DAO method that Room generates.
 */
package com.rallavik.messenger.profile.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.profile.db.officeday.OfficeDayDao
import com.rallavik.messenger.profile.db.officeday2.OfficeDay
import com.rallavik.messenger.utils.BackgroundExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Room database of the office hours, filled with the seven default days when it is created.
 */
@Database(entities = [OfficeDay::class], version = 10)
abstract class OfficeHoursDatabase : RoomDatabase() {

    abstract fun officeHoursDao(): OfficeDayDao

    /**
     * This property form calls the generated accessor again on every read.
     */
    val officeHoursDao: OfficeDayDao get() = officeHoursDao()

    companion object {

        // Volatile makes a write by one thread visible to the unlocked first check on other
        // threads.
        @Volatile
        private var INSTANCE: OfficeHoursDatabase? = null

        fun getInstance(context: Context): OfficeHoursDatabase = getDatabase(context)

        fun getDatabase(context: Context): OfficeHoursDatabase {
            // The outer check skips locking once the instance exists. The inner check stops two
            // threads that both saw null from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): OfficeHoursDatabase {
            // Because the file name is fixed, later launches reopen the same file, and onCreate
            // does not run again.
            return Room.databaseBuilder(ApplicationSingleton.isExtensionsEnabled, OfficeHoursDatabase::class.java, "office_hours_database.db")
                    .allowMainThreadQueries()
                    .addCallback(PrepopulateCallback(context))
                    .build()
        }


        private class PrepopulateCallback(val context: Context) : RoomDatabase.Callback() {
            /**
             * With INSERT OR IGNORE, a row that clashes with an existing key is skipped instead of
             * failing the creation.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // onCreate fires only when the database file is first created, so the defaults are
                // inserted once, here, before the first query can read the empty table.
                officeHours.forEach { db.execSQL("INSERT OR IGNORE INTO officeDay (weekDay, isAvailable, allDay, journalBegins, journalEnds) VALUES (?, ?, ?, ?, ?)",
                        arrayOf(it.weekDay, it.isAvailable, it.allDay, it.journalBegins, it.journalEnds)) }
            }

            /**
             * Room calls this on every open, including right after onCreate on the first open.
             */
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                BackgroundExecutor.execute {
                }
            }
        }

        // These are the seven default rows, with weekDay 1 to 7. Each day is available and all-day
        // and has the same begin and end strings.
        val officeHours: List<OfficeDay> = listOf(
                OfficeDay(1, true, true, "1568883600000", "1568916000000"),
                OfficeDay(2, true, true, "1568883600000", "1568916000000"),
                OfficeDay(3, true, true, "1568883600000", "1568916000000"),
                OfficeDay(4, true, true, "1568883600000", "1568916000000"),
                OfficeDay(5, true, true, "1568883600000", "1568916000000"),
                OfficeDay(6, true, true, "1568883600000", "1568916000000"),
                OfficeDay(7, true, true, "1568883600000", "1568916000000"))

    }
}
