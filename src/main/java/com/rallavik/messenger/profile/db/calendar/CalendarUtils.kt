/*
 * Turns epoch-millisecond times into Calendar values and weekday numbers in the default time zone.
 * The two Calendar helpers drop unwanted fields by formatting a Date with a pattern and parsing
 * the text back.
 */
package com.rallavik.messenger.profile.db.calendar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CalendarUtils {

    fun startOfDay(time: Long): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = Date()
        date.time = time
        // Round-tripping through yyyy-MM-dd drops the hours, minutes, seconds and milliseconds, so
        // 14:35 on a day becomes 00:00 that same day.
        val date2 = sdf.parse(sdf.format(date))
        val result = Calendar.getInstance()
        result.time = date2
        return result
    }

    // Keeps only the hour and minute of the given time, then moves one day forward.
    fun startOfNextDayAtTime(time: Long): Calendar {
        val sdf = SimpleDateFormat("HH:mm", Locale.US)
        val date = Date()
        date.time = time
        // The HH:mm round-trip also drops the seconds and milliseconds.
        val date2 = sdf.parse(sdf.format(date))
        val result = Calendar.getInstance()
        result.time = date2
        result.add(Calendar.DATE, 1)
        return result
    }

    fun dayOfWeek(time: Long): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = time }
        // Yields 1 for Sunday through 7 for Saturday.
        return cal.get(Calendar.DAY_OF_WEEK)
    }
}
