package com.rallavik.messenger.profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.PasscodeLockActivity
import com.rallavik.messenger.presentation.activities.PasscodeLockSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A passcode set in PasscodeLockSettingsActivity (switch on, entered twice) then unlocks
 * PasscodeLockActivity from its keypad.
 */
@RunWith(RobolectricTestRunner::class)
class PasscodeTest {
    @Test
    fun aPasscodeSetInSettingsUnlocksTheLockScreen() {
        ContactsTestKit.signIn("alice", 5)
        val settings = Robolectric.buildActivity(PasscodeLockSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.passcode_switch_row).performClick()
        assertTrue(waitFor { settings.findViewById<EditText>(R.id.edit_passcode) != null })
        settings.findViewById<EditText>(R.id.edit_passcode).setText("1234")
        waitFor(1) { false }
        settings.findViewById<EditText>(R.id.edit_passcode).setText("1234")
        assertTrue(waitFor { GeneralPreferences.getPasscodeHash().isNotEmpty() })

        val lock = Robolectric.buildActivity(PasscodeLockActivity::class.java).setup().get()
        for (digit in "1234") lock.window.decorView.findViewWithTag<View>(digit.toString()).performClick()
        waitFor(2) { lock.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
    }
}
