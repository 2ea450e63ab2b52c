/*
 * Checks that turning off one day's availability is saved to the office-hours database. The test
 * turns on the week switch and checks the preference it sets, then polls until the list holds
 * seven days and more than one row is laid out. It clicks the second row, waits until that day's
 * availability switch shows on, and turns it off. It then polls the DAO until the day stored under
 * id 2 is unavailable, while the day under id 3 stays available.
 */
package com.rallavik.messenger.profile

import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.profile.db.OfficeHoursDatabase
import com.rallavik.messenger.profile.presentation.activities.OfficeHoursActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * OfficeHoursActivity on Room: the week switch shows the seven prepopulated days, a tapped day
 * opens its hours, and switching its availability off is stored in office_hours_database.db.
 */
@RunWith(RobolectricTestRunner::class)
class OfficeHoursActivityTest {
    @Test
    fun aDayMadeUnavailableIsStored() {
        ContactsTestKit.signIn("alice", 11)
        val activity = Robolectric.buildActivity(OfficeHoursActivity::class.java).setup().get()
        activity.findViewById<Switch>(R.id.switchOfficeHours).isChecked = true
        assertTrue(GeneralPreferences.instance.isOfficeScheduleEnabled())
        val days = activity.findViewById<RecyclerView>(R.id.recyclerViewDays)
        assertTrue(waitFor { days.adapter?.itemCount == 7 && days.childCount > 1 })

        // The second row, whose change the DAO check below finds under id 2.
        days.getChildAt(1).performClick()
        assertTrue(waitFor { activity.findViewById<Switch>(R.id.switchAvailable)?.isChecked == true })
        activity.findViewById<Switch>(R.id.switchAvailable).isChecked = false
        val dao = OfficeHoursDatabase.getInstance(activity).officeHoursDao()
        assertTrue(waitFor { !dao.get(2).isAvailable })
        // The neighbouring day is untouched, so only the clicked day was written.
        assertTrue(dao.get(3).isAvailable)
        // Turning off the switch saves the day without closing the screen.
        assertFalse(activity.isFinishing)
    }
}
