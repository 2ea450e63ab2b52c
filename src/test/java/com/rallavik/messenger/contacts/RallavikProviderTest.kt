package com.rallavik.messenger.contacts

import android.net.Uri
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.providers.RallavikProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * RallavikProvider (manifest authority com.rallavik.messenger.provider) answers any query with
 * its one row: module id, organization, session token (only where extensions are enabled, not in
 * this build) and the device's mobile id.
 */
@RunWith(RobolectricTestRunner::class)
class RallavikProviderTest {
    @Test
    fun aQueryAnswersTheOneSessionRow() {
        ContactsTestKit.signIn("alice", 5)
        RuntimeEnvironment.getApplication().contentResolver
                .query(Uri.parse("content://com.rallavik.messenger.provider/session"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            assertTrue(it.moveToFirst())
            assertEquals(GeneralPreferences.getMobileUuid(), it.getString(it.getColumnIndexOrThrow("mobileId")))
            assertEquals("", it.getString(it.getColumnIndexOrThrow("userToken")))
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow("organizationId")))
        }
    }
}
