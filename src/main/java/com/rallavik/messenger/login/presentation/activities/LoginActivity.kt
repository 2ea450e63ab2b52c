/*
 * Takes a username and password, checks them on the device, and only then hands a LoginForm to
 * LoginPresenter. The presenter answers through the SettingsPresenter methods below; each one
 * shows a message or dialog, opens the restore screen, or moves on to HomeActivity. The presenter
 * is attached in onCreate and started and stopped with onStart and onStop. While a request is
 * pending, showProgress keeps the login button disabled, so repeated taps can't send a second
 * login.
 */
package com.rallavik.messenger.login.presentation.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.login.model.LoginForm
import com.rallavik.messenger.login.presenter.LoginPresenter
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.settings.presentation.views.activities.RestoreBackupActivity
import com.rallavik.messenger.settings.view.SettingsPresenter
import com.rallavik.messenger.settings.view.SettingsView
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

/**
 * The login form. LoginPresenter validates the fields, logs in through the REST API and drives
 * this screen through the SettingsPresenter callbacks.
 */
class LoginActivity : BaseActivity(), SettingsPresenter {
    /**
     * Created on first use, which is the setView call in onCreate, so it exists before onStart
     * calls start().
     */
    private val presenter: LoginPresenter by lazy { LoginPresenter() }
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var usernameLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var btnLogin: Button
    private lateinit var progressBar: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        usernameInput = findViewById(R.id.username)
        passwordInput = findViewById(R.id.password)
        usernameLayout = findViewById(R.id.user_text_input_layout)
        passwordLayout = findViewById(R.id.password_text_input_layout)
        btnLogin = findViewById(R.id.sign_in_button)
        progressBar = findViewById(R.id.login_progress)

        // Attached before the first onStart, so the presenter already has this screen when start()
        // runs.
        presenter.setView(this)
        btnLogin.setOnClickListener { attemptLogin() }
        // Passes the username exactly as typed, untrimmed, to prefill the forgot-password screen.
        findViewById<Button>(R.id.btnForgotPass).setOnClickListener {
            ForgotPasswordActivity.start(this, usernameInput.text.toString())
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
    }

    /**
     * An empty or malformed field is refused here and never reaches the server.
     */
    private fun attemptLogin() {
        usernameLayout.error = null
        passwordLayout.error = null
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // The checks run in order and only the first failing one sets an error. For example, with
        // both fields empty only the username field is marked. The password is not trimmed, so
        // surrounding spaces count as input.
        when {
            username.isEmpty() -> usernameLayout.error = getString(R.string.LoginErrorFieldRequired)
            !presenter.isValidUsername(username) -> usernameLayout.error = getString(R.string.LoginErrorInvalidUsername)
            password.isEmpty() -> passwordLayout.error = getString(R.string.LoginErrorFieldRequired)
            !presenter.isValidPassword(password) -> passwordLayout.error = getString(R.string.LoginErrorInvalidPassword)
            else -> {
                // The progress overlay goes up before the request, and the button stays disabled
                // until a callback calls showProgress(false).
                showProgress(true)
                presenter.login2(LoginForm(username, password))
            }
        }
    }

    private fun showProgress(show: Boolean) {
        if (show) progressBar.makeVisible() else progressBar.makeGone()
        // Disabling the button is what stops double submits while the overlay is shown.
        btnLogin.isEnabled = !show
    }

    private fun showMessage(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }

    override fun onResult(result: SettingsView) {
    }

    /** Another device holds the session: offer to close it, then the login is retried. */
    override fun loadSettings() {
        AlertDialog.Builder(this)
            .setMessage(R.string.LoginPreviousSession)
            .setPositiveButton(R.string.ok) { _, _ ->
                showProgress(true)
                // On OK the overlay comes back and the presenter retries by refreshing the
                // session. Cancel only closes the dialog.
                presenter.refreshSession()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The account data in the answer is incomplete. */
    override fun saveSettings() = showMessage(getString(R.string.LoginErrorAccountData))

    override fun resetSettings() {
        // The overlay is hidden first so the form can be edited and submitted again after the
        // message.
        showProgress(false)
        showMessage(getString(R.string.LoginErrorNotAuthorized))
    }

    /** The server holds a backup of this account: offer it before the session goes on. */
    override fun updateProfile(number: String, accountName: String, aboutMe: String) {
        // The three values are passed on unchanged to the restore screen.
        RestoreBackupActivity.start(this, number, accountName, aboutMe)
    }

    /**
     * The only effect here is to end the pending state, re-enabling the login button.
     */
    override fun startRestore() = showProgress(false)

    override fun cancelRestore() {
        showProgress(false)
        showMessage(getString(R.string.LoginErrorAccountDisabled))
    }

    /**
     * The received text becomes the dialog's message as is.
     */
    override fun selectBackup(name: String) = showMessage(name)

    override fun setAutoBackup(autoBackup: Boolean) {
        // Only false marks the password field; true changes nothing.
        if (!autoBackup) passwordLayout.error = getString(R.string.LoginErrorFailed)
    }

    /** The answer carries no licence: the account can't use the app. */
    override fun onRestoreCompleted() = showMessage(getString(R.string.LoginErrorNoLicense))

    override fun refresh() = showMessage(getString(R.string.LoginErrorDatabase))

    override fun dismiss() {
        // Home is opened and login is finished, so Back from home can't return to the form.
        HomeActivity.start(this)
        finish()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }

        /**
         * One shared Navigator for callers that hold no activity.
         */
        val navigator = Navigator()
    }

    class Navigator {
        /** Opens the login screen as the only screen of a new task. */
        fun launchClearTask(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK allows starting from a non-activity Context; CLEAR_TASK removes every
            // activity already in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }
}
