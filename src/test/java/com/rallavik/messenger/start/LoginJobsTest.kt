/*
 * Robolectric tests drive the login form from a fresh install. Opening Home without a keyed
 * database sends the user to LoginActivity, and login() fills that form and clicks sign in. The
 * tests read field errors from the TextInputLayouts. They read server answers from the latest
 * dialog's message view or the latest toast, polling with waitFor until one appears. The cases
 * cover local validation, a refused password, a refused licence and the forgot-password round
 * trip.
 */
package com.rallavik.messenger.start

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.login.presentation.activities.ForgotPasswordActivity
import com.rallavik.messenger.login.presentation.activities.LoginActivity
import com.rallavik.messenger.network.api.requests.RequestSessionStatus
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.security.DatabaseKeyManager
import com.rallavik.messenger.start.StartJobs.dialogText
import com.rallavik.messenger.start.StartJobs.open
import com.rallavik.messenger.start.StartJobs.opened
import com.rallavik.messenger.SignedIn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Without a session Home opens the login form; the form, the REST replacement and the licence gate answer. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @Before
    fun freshInstall() {
        // Clears the keyed flag before every test so each one starts as a fresh install; login()
        // relies on Home then redirecting to LoginActivity.
        DatabaseKeyManager.markKeyed(false)
    }

    /**
     * Home is built first and must finish and record a start of LoginActivity. Robolectric only
     * records that intent, so LoginActivity is then built separately. The returned activity is the
     * one whose errors and dialogs the tests read.
     */
    private fun login(user: String, password: String): LoginActivity {
        val home = open(HomeActivity::class.java)
        assertTrue(home.isFinishing)
        assertTrue(opened().contains(LoginActivity::class.java.name))
        val login = open(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        return login
    }

    /**
     * The error text currently set on the given TextInputLayout, or null when it shows none.
     */
    private fun error(login: LoginActivity, layout: Int) = login.findViewById<TextInputLayout>(layout).error?.toString()

    @Test
    fun formRefusesEmptyAndMalformedFields() {
        // With both fields empty, the required-field error lands on the username layout first.
        val login = login("", "")
        assertEquals(login.getString(R.string.LoginErrorFieldRequired), error(login, R.id.user_text_input_layout))
        // A non-empty username of the wrong form gets the invalid-username error instead.
        login.findViewById<EditText>(R.id.username).setText("abcd")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        assertEquals(login.getString(R.string.LoginErrorInvalidUsername), error(login, R.id.user_text_input_layout))
        login.findViewById<EditText>(R.id.username).setText("bob@company.example")
        // Once the username passes, the password check runs, and this value fails it on the
        // password layout.
        login.findViewById<EditText>(R.id.password).setText("short")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        assertEquals(login.getString(R.string.LoginErrorInvalidPassword), error(login, R.id.password_text_input_layout))
        // Local refusals leave the button enabled, which is why the clicks above can simply be
        // repeated.
        assertTrue(login.findViewById<Button>(R.id.sign_in_button).isEnabled)
    }

    @Test
    fun wrongPasswordIsRefusedByTheServer() {
        // Evaluates SignedIn.api for its side effects before the form is used; the value itself is
        // discarded.
        SignedIn.api
        val login = login("bob@company.example", "not-bobs-password")
        // The server's refusal arrives asynchronously, so the test waits for a dialog before
        // reading its message.
        assertTrue(waitFor { dialogText() != null })
        assertEquals("Wrong email or password", dialogText())
        // Besides the dialog, the password layout shows the generic failure string.
        assertEquals(login.getString(R.string.LoginErrorFailed), error(login, R.id.password_text_input_layout))
    }

    @Test
    fun goodLoginIsRefusedForWantOfALicence() {
        // Changes the account's session status through the API, executed synchronously, so that
        // server state is in place before sign-in runs.
        SignedIn.api.changeSessionStatus(RequestSessionStatus("bob@company.example", false, 1)).execute()
        val login = login("bob@company.example", "bob-pass-1")
        assertTrue(waitFor { dialogText() != null })
        assertEquals(login.getString(R.string.LoginErrorNoLicense), dialogText())
        // No screen was started, so a refused licence keeps the user on the login form.
        assertTrue(opened().isEmpty())
    }

    @Test
    fun forgotPasswordAsksTheServerForAResetMail() {
        SignedIn.api
        // LoginActivity is built directly, without going through Home, since only its
        // forgot-password button is exercised.
        val login = open(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.username).setText("carol@company.example")
        login.findViewById<Button>(R.id.btnForgotPass).performClick()
        // The click only records an intent. The test reads it back and builds
        // ForgotPasswordActivity from it, so the typed username travels along.
        val intent = org.robolectric.Shadows.shadowOf(login).nextStartedActivity
        assertEquals(ForgotPasswordActivity::class.java.name, intent.component!!.className)
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        // The username typed on the login form arrives prefilled.
        assertEquals("carol@company.example", forgot.findViewById<EditText>(R.id.username).text.toString())
        forgot.findViewById<Button>(R.id.btnSend).performClick()
        assertTrue(waitFor { dialogText() != null })
        assertEquals(forgot.getString(R.string.ForgotPasswordMessage), dialogText())

        // A second request with an unknown address fails. The toast is the resource string
        // followed directly by the server's message text.
        forgot.findViewById<EditText>(R.id.username).setText("nobody@company.example")
        forgot.findViewById<Button>(R.id.btnSend).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(forgot.getString(R.string.login_message_send_email_error) + "No account with this email", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(". No account with this email")) // the resource's trailing space kept
    }
}
