/*
 * Declares Room access to the officeDay table: reading all rows or one row by weekDay, a bulk
 * insert, and single-column updates keyed by weekDay.
 */
package com.rallavik.messenger.profile.db.officeday;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.rallavik.messenger.profile.db.officeday2.OfficeDay;

import java.util.List;

@Dao
public interface OfficeDayDao {
    @Query("SELECT * from officeDay")
    List<OfficeDay> getAll();

    /**
     * Each update changes only a row that already exists, so if no row has that weekDay nothing
     * changes and no error is raised; rows must come from insertAll first.
     */
    @Query("UPDATE officeDay SET journalEnds=:ends WHERE weekDay = :weekDay ")
    void updateJournalEnds(int weekDay, String ends);

    @Query("UPDATE officeDay SET isAvailable=:isAvailable WHERE weekDay = :weekDay ")
    void updateAvailability(int weekDay, boolean isAvailable);

    /**
     * With IGNORE, a row that would break a table constraint is skipped rather than replacing the
     * stored one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<OfficeDay> officeDays);

    @Query("UPDATE officeDay SET journalBegins=:begins  WHERE weekDay = :weekDay ")
    void updateJournalBegins(int weekDay, String begins);

    @Query("UPDATE officeDay SET allDay=:allDay WHERE weekDay = :weekDay ")
    void updateAllDay(int weekDay, boolean allDay);

    /**
     * Yields null when no row has that weekDay.
     */
    @Query("SELECT * from officeDay where weekDay = :weekDay")
    OfficeDay get(int weekDay);
}
