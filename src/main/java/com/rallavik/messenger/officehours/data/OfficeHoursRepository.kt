/*
 * Gives callers read and update access to per-day office hours by index through the office-hours
 * DAO, using one shared repository built on the application-wide database. The begin and end
 * setters are plain functions, while the enabled, all-day and list calls are suspend functions and
 * so must run inside a coroutine.
 */
package com.rallavik.messenger.officehours.data

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.profile.db.OfficeHoursDatabase
import com.rallavik.messenger.profile.db.officeday2.OfficeDay

class OfficeHoursRepository(private val localDataSource: OfficeHoursDatabase) {
    fun setBegins(index: Int, begins: String){
        localDataSource.officeHoursDao.updateJournalBegins(index, begins)
    }

    fun getOfficeHours(index: Int): OfficeDay {
        return localDataSource.officeHoursDao.get(index)
    }

    suspend fun setEnabled(index: Int, enabled: Boolean){
        localDataSource.officeHoursDao.updateAvailability(index, enabled)
    }

    suspend fun getAll(): List<OfficeDay> {
        return localDataSource.officeHoursDao.getAll()
    }

    fun setEnds(index: Int, ends: String){
        localDataSource.officeHoursDao.updateJournalEnds(index, ends)
    }

    suspend fun setAllDay(index: Int, allDay: Boolean){
        localDataSource.officeHoursDao.updateAllDay(index, allDay)
    }

    companion object {
            /**
             * Created once when the class is initialised; getInstance returns this same object on
             * every call.
             */
            private val instance = OfficeHoursRepository(
                OfficeHoursDatabase.getInstance(
                    ApplicationSingleton.getInstance()
                )
            )

            fun getInstance(): OfficeHoursRepository {
                return instance
            }
    }

}
