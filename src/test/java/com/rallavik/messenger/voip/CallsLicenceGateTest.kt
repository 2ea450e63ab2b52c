/*
 * Builds HomeActivity for a user at licence level 3, taps the drawer's Calls item, and expects a
 * toast and no started screen. It then raises the stored level to 5 and expects the same tap to
 * start ListCallActivity.
 */
package com.rallavik.messenger.voip

import com.google.android.material.navigation.NavigationView
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Home's Calls item opens the call log only for a licence of level 5 or more. */
@RunWith(RobolectricTestRunner::class)
class CallsLicenceGateTest {
    @Test
    fun callsNeedALicenceOfLevelFive() {
        SignedIn.asUser("alice", level = 3)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Drains whatever Home started while setting up, so the nextStartedActivity checks below
        // see only what the Calls item starts.
        while (shadowOf(home).nextStartedActivity != null) Unit
        val drawer = home.findViewById<NavigationView>(R.id.nav_view).menu

        drawer.performIdentifierAction(R.id.nav_calls, 0)
        assertEquals(home.getString(R.string.license_not_support), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)

        ChatDatabase.getUserStorage().setAddonLevelId(5)   // as the daily licence check stores a new level
        // The same tap now succeeds without rebuilding Home, so the level is read at tap time.
        drawer.performIdentifierAction(R.id.nav_calls, 0)
        assertEquals(ListCallActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
