/*
 * Room entity for the officeDay table, with one row per weekDay, which is the primary key. The
 * begin and end times are stored as plain strings.
 */
package com.rallavik.messenger.profile.db.officeday2

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "officeDay")
data class OfficeDay(
    @PrimaryKey val weekDay: Int,
    val isAvailable: Boolean,
    val allDay: Boolean,
    val journalBegins: String,
    val journalEnds: String
) {
    @get:Ignore val isAllDay: Boolean get() = allDay

    override fun toString(): String =
        "OfficeDayEntity(weekDay=" + weekDay + ", isAvailable=" + isAvailable + ", allDay=" + allDay +
            ", journalBegins=" + journalBegins + ", journalEnds=" + journalEnds + ")"
}
