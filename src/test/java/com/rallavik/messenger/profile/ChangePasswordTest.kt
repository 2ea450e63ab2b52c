/*
 * Drives a password change through the UI and then checks the result at the server. The test signs
 * in, clicks the profile's password button and builds ChangePasswordActivity from the intent that
 * click started. It fills in the old, new and confirmation fields, presses OK, and expects the
 * screen to close. Through SignedIn.api it then polls until a login with the new password from
 * another id meets the app's open session (409). The finally block reverts the password whatever
 * the outcome: it closes the session, signs in with the new password under a fresh id, and calls
 * setPassword back to the first one.
 */
package com.rallavik.messenger.profile

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.network.api.requests.RequestLoginRequest
import com.rallavik.messenger.network.api.requests.RequestPasswordChange
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import com.rallavik.messenger.presentation.activities.ChangePasswordActivity
import com.rallavik.messenger.profile.presentation.activities.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** ProfileActivity's password button: ChangePasswordActivity changes the password at the REST replacement. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {
    @Test
    fun aPasswordChangeReachesTheRestReplacement() {
        // The returned login supplies the userId that the revert in finally sends with
        // setPassword.
        val login = ContactsTestKit.signIn("alice", 5)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val button = profile.findViewById<android.widget.Button>(R.id.changePasswordButton)
        org.junit.Assert.assertEquals(profile.getString(R.string.ChangePasswordTitle), button.text.toString())
        button.performClick()
        // nextStartedActivity is the intent the click queued. Building from it passes along any
        // extras the profile screen put in.
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        // Each empty field says what goes in it.
        assertEquals(3, listOf(R.id.password_text_input_layout, R.id.new_password_text_input_layout, R.id.password_conf_text_input_layout)
                .mapNotNull { activity.findViewById<TextInputLayout>(it).hint?.toString()?.ifEmpty { null } }.toSet().size)
        activity.findViewById<EditText>(R.id.editTextOldPassword).setText("alice-pass-1")
        activity.findViewById<EditText>(R.id.editTextNewPassword).setText("Alice-pass-2")
        activity.findViewById<EditText>(R.id.editTextNewPasswordConfirm).setText("Alice-pass-2")
        activity.findViewById<View>(R.id.button_ok).performClick()
        // The screen closes once OK accepts the fields. The server call may land later, which is
        // why the check below polls.
        assertTrue(activity.isFinishing)
        val api = SignedIn.api
        try {
            // A login from another device with the new password meets the app's session (409),
            // while a wrong password is refused as such (401).
            assertTrue(waitFor { api.rallavikMobileLogin(RequestLoginRequest(1, "Alice-pass-2", "alice@company.example", "probe")).execute().code() == 409 })
        } finally {
            // The other tests sign in with the first password.
            api.changeSessionStatus(RequestSessionStatus("alice@company.example", false, 1)).execute()
            // A new id, signed in after the session is closed, so the server does not treat it as
            // a second device.
            val mobileId = UUID.randomUUID().toString()
            // body() is null when this login fails, for example if the change never happened. In
            // that case let skips the revert.
            api.rallavikMobileLogin(RequestLoginRequest(1, "Alice-pass-2", "alice@company.example", mobileId)).execute().body()?.let {
                api.setPassword(it.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/changePassword/",
                        RequestPasswordChange(login.userId!!, "Alice-pass-2", "alice-pass-1")).execute()
            }
        }
    }
}
