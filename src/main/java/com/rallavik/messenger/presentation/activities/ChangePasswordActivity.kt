/*
 * Collects the current password and a new password typed twice, validates them, and asks
 * SessionManager to change the password when every check passes. The OK button copies the three
 * field texts into the *Hash fields. refreshSession then clears old errors, runs the checks in
 * order, and either focuses a failing field or submits and closes the screen. isCurrentPassword
 * compares the entered text with the credentials read through ChatDatabase. checkPasscodeLock sets
 * up the toolbar, whose up button goes back like the system back key.
 */
package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.textAsString

class ChangePasswordActivity() : BaseActivity() {
    private lateinit var oldPasswordField: EditText
    private lateinit var newPasswordField: EditText
    private lateinit var confirmPasswordField: EditText

    private lateinit var oldPasswordLayout: TextInputLayout
    private lateinit var newPasswordLayout: TextInputLayout
    private lateinit var confirmPasswordLayout: TextInputLayout

    /**
     * These hold the raw text of the three fields as captured at the last OK click. refreshSession
     * reads only these, not the EditTexts, so they must be filled before it runs.
     */
    private var oldPasswordHash = ""
    private var newPasswordHash = ""
    private var confirmPasswordHash = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_change)

        oldPasswordField = findViewById(R.id.editTextOldPassword)
        newPasswordField = findViewById(R.id.editTextNewPassword)
        confirmPasswordField = findViewById(R.id.editTextNewPasswordConfirm)

        oldPasswordLayout = findViewById(R.id.password_text_input_layout)
        newPasswordLayout = findViewById(R.id.new_password_text_input_layout)
        confirmPasswordLayout = findViewById(R.id.password_conf_text_input_layout)

        val btnOk = findViewById<Button>(R.id.button_ok)
        val btnCancel = findViewById<Button>(R.id.button_cancel)

        btnOk.setOnClickListener {
            oldPasswordHash = oldPasswordField.textAsString()
            newPasswordHash = newPasswordField.textAsString()
            confirmPasswordHash = confirmPasswordField.textAsString()

            // Validation runs against the snapshot just taken, so edits made after the click only
            // count on the next click.
            refreshSession()
        }

        btnCancel.setOnClickListener { finish() }
        checkPasscodeLock()
    }

    private fun refreshSession() {
        // Errors from a previous attempt are cleared first, so only failures found in this run are
        // shown.
        oldPasswordLayout.error = null
        newPasswordLayout.error = null
        confirmPasswordLayout.error = null

        // cancel records whether any check failed. focusView holds the field to focus, and each
        // failing check overwrites it.
        var cancel = false
        var focusView: View? = null

        // Without a network connection only a toast is shown and no field is checked. focusView
        // stays null, so nothing gets focus.
        if (!ChatUtils.helpers.isNetworkConnected()) {
            Toast.makeText(this, getString(R.string.ChangePasswordNoConnection), Toast.LENGTH_SHORT).show()
            cancel = true
        } else {
            if (TextUtils.isEmpty(oldPasswordHash)) {
                oldPasswordLayout.error = getString(R.string.ChangePasswordErrorFieldRequired)
                focusView = oldPasswordField
                cancel = true
            }

            // This check runs only for non-empty input, so the two old-password errors never both
            // fire and an empty field skips the credential lookup.
            if (!TextUtils.isEmpty(oldPasswordHash) && !isCurrentPassword(oldPasswordHash)) {
                oldPasswordLayout.error = getString(R.string.ChangePasswordErrorNotCurrentPassword)
                focusView = oldPasswordField
                cancel = true
            }

            // A mismatch shows only the confirm-field error and skips every strength check below.
            // Those checks run only when both fields hold the same text.
            if (newPasswordHash != confirmPasswordHash) {
                confirmPasswordLayout.error = getString(R.string.ErrorPasswordMatch)
                focusView = confirmPasswordField
                cancel = true
            } else {
                // when takes the first true branch, so order decides the message. For example, if
                // hasUpperLowerDigit is true, its empty branch runs, no error is set, and the
                // length and later checks are not reached.
                when {
                    TextUtils.isEmpty(newPasswordHash) -> {
                        newPasswordLayout.error = getString(R.string.ChangePasswordErrorFieldRequired)
                        focusView = newPasswordField
                        cancel = true
                    }
                    BackupUtils.hasUpperLowerDigit(newPasswordHash)->{

                    }
                    newPasswordHash.length<8->{
                        newPasswordLayout.error = getString(R.string.ErrorMinLength)
                        cancel = true
                        focusView = newPasswordField
                    }
                    BackupUtils.hasLowerAndDigit(newPasswordHash)->{
                        newPasswordLayout.error = getString(R.string.ErrorMinUpper)
                        cancel = true
                        focusView = newPasswordField
                    }
                    BackupUtils.hasUpperAndDigit(newPasswordHash)->{
                        newPasswordLayout.error = getString(R.string.ErrorMinLower)
                        cancel = true
                        focusView = newPasswordField
                    }
                    BackupUtils.hasUpperAndLower(newPasswordHash)->{
                        newPasswordLayout.error = getString(R.string.ErrorMinNumber)
                        cancel = true
                        focusView = newPasswordField
                    }
                    else->{
                        newPasswordLayout.error = getString(R.string.ErrorMinUpper)
                        cancel = true
                        focusView = newPasswordField
                    }
                }

                when {
                    // The confirm text goes through the same chain. Because it equals the new text
                    // at this point, it normally gets the same outcome, so a failure shows under
                    // both fields.
                    TextUtils.isEmpty(confirmPasswordHash) -> {
                        confirmPasswordLayout.error = getString(R.string.ChangePasswordErrorFieldRequired)
                        focusView = confirmPasswordField
                        cancel = true
                    }
                    BackupUtils.hasUpperLowerDigit(confirmPasswordHash)->{

                    }
                    confirmPasswordHash.length<8->{
                        confirmPasswordLayout.error = getString(R.string.ErrorMinLength)
                        cancel = true
                        focusView = confirmPasswordField
                    }
                    BackupUtils.hasLowerAndDigit(confirmPasswordHash)->{
                        confirmPasswordLayout.error = getString(R.string.ErrorMinUpper)
                        cancel = true
                        focusView = confirmPasswordField
                    }
                    BackupUtils.hasUpperAndDigit(confirmPasswordHash)->{
                        confirmPasswordLayout.error = getString(R.string.ErrorMinLower)
                        cancel = true
                        focusView = confirmPasswordField
                    }
                    BackupUtils.hasUpperAndLower(confirmPasswordHash)->{
                        confirmPasswordLayout.error = getString(R.string.ErrorMinNumber)
                        cancel = true
                        focusView = confirmPasswordField
                    }
                    else->{
                        confirmPasswordLayout.error = getString(R.string.ErrorMinUpper)
                        cancel = true
                        focusView = confirmPasswordField
                    }
                }
            }

        }

        if (cancel) {
            // There was an error; don't submit and focus the last field that got one.
            focusView?.requestFocus()
        } else {
            // Reached only when no check set cancel. The old and new text are handed to
            // SessionManager and the screen then closes.
            SessionManager.instance.changePassword2(oldPasswordHash,newPasswordHash)
            finish()
        }
    }

    /**
     * Makes the layout's toolbar the action bar with an up button and the change-password title.
     * onOptionsItemSelected handles that button.
     */
    private fun checkPasscodeLock() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setTitle(getString(R.string.ChangePasswordTitle))
        }
    }

    /**
     * Reads the stored credentials and compares element 1 with the entered text for exact
     * equality. If readCredentials returns null, an IllegalStateException is thrown out of the
     * click handler.
     */
    private fun isCurrentPassword(password: String): Boolean {
        val credentials = ChatDatabase.getAuthGate().readCredentials(ChatDatabase.getWritableDatabase(ChatDatabase.databasePassword))
                ?: throw IllegalStateException("current password is missing")
        return credentials[1] == password
    }

    /**
     * The toolbar's up button, android.R.id.home, acts like back. Every other item goes to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
