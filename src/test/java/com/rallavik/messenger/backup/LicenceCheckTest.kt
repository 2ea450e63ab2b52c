// Pending: passes run alone (-Dtest=LicenceCheckTest) but not after another signed-in test in the same JVM:
// the account and XMPP session of the earlier test stay in the app's singletons (stale REST token).
package com.rallavik.messenger.backup

import android.view.View
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.voip.CallFlowTest.Companion.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Home runs the daily licence check; the REST replacement refuses the licence, and Home covers up. */
@RunWith(RobolectricTestRunner::class)
class LicenceCheckTest {
    @Test
    fun aRefusedLicenceSetsTheExpiredFlagAndHomeShowsTheCover() {
        SignedIn.asUser("alice", level = 5, xmpp = true)
        ChatDatabase.getUserStorage().clearExpirate()
        ChatDatabase.getUserStorage().setLastUpdateExpiration(0)   // a day and more since the last check
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        until { home.findViewById<View>(R.id.licenseExpiredView).visibility == View.VISIBLE }
        assertEquals(1, ChatDatabase.getUserStorage().getExpirate())
    }
}
