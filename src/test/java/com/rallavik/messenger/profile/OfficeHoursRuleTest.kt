package com.rallavik.messenger.profile

import com.rallavik.messenger.profile.db.calendar.CalendarUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The office-hours rule (start before end) compares clock times only, whatever day each was picked on. */
class OfficeHoursRuleTest {

    private fun at(daysAgo: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DATE, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }.timeInMillis

    @Test
    fun startAndEndAreComparedByClockTime() {
        val start = CalendarUtils.startOfNextDayAtTime(at(0, 9, 0))
        val end = CalendarUtils.startOfNextDayAtTime(at(7, 17, 30))
        assertTrue(start.before(end))
        // A later start picked on an earlier day still counts as after the end.
        assertFalse(CalendarUtils.startOfNextDayAtTime(at(30, 18, 0)).before(end))
        assertFalse(start.before(CalendarUtils.startOfNextDayAtTime(at(3, 9, 0))))
    }
}
