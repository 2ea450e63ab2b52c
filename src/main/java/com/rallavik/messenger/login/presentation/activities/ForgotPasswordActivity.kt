/*
 * Screen for requesting a password reset for a username or email, with the request handed to a
 * presenter. Callers open it through start(), which passes the username as an extra, and onCreate
 * copies it into the input. Pressing Send shows a progress overlay, rejects an empty field, then
 * calls requestPasswordReset. setView is called in onResume and detachView in onPause, so
 * attaching follows the resumed state. showLoading, despite its name, hides a hint text and shows
 * a confirmation dialog whose OK closes the screen.
 */
package com.rallavik.messenger.login.presentation.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputLayout
import com.rallavik.messenger.R
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.settings.view.SettingsCallbacks
import com.rallavik.messenger.login.presenter.ForgotPasswordPresenter
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

class ForgotPasswordActivity : BaseActivity(), SettingsCallbacks {
    /**
     * Created on first access, which is the setView call in onResume, because onCreate never
     * touches it.
     */
    private val presenter: ForgotPasswordPresenter by lazy { ForgotPasswordPresenter() }
    private lateinit var btnSend: Button
    private lateinit var emailInput: EditText
    private lateinit var progressBar: FrameLayout
    private lateinit var forgotTv: TextView

    companion object {
        /**
         * The "username" key must match the one onCreate reads to prefill the input.
         */
        fun start(activity: Activity, userName: String) {
            val i = Intent(activity, ForgotPasswordActivity::class.java)
            i.putExtra("username", userName)
            activity.startActivity(i)
        }
    }

    /**
     * Despite its name, this only installs the layout toolbar as action bar and enables the Up
     * button handled in onOptionsItemSelected. It must run after setContentView, since it looks up
     * the toolbar there.
     */
    private fun checkPasscodeLock() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let { actionBar ->
            actionBar.show()
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
    }

    override fun showLoading() {
        forgotTv.visibility = View.INVISIBLE
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ForgotPasswordSendTitle)
        builder.setMessage(R.string.ForgotPasswordMessage)
        // Finishing from OK means the user leaves this screen once the dialog is acknowledged.
        builder.setPositiveButton(R.string.ok,
            DialogInterface.OnClickListener { dialog, id -> finish() }
        )
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Reverses both changes made by showProgress: visibility and focusable-in-touch-mode.
     */
    override fun hideLoading() {
        progressBar.makeGone()
        progressBar.isFocusableInTouchMode = false
    }

    override fun showError(msg: String) {
        Toast.makeText(this@ForgotPasswordActivity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.rallavik.messenger.R.layout.activity_forgot_password)
        checkPasscodeLock()

        btnSend = findViewById(com.rallavik.messenger.R.id.btnSend)
        emailInput = findViewById(com.rallavik.messenger.R.id.username)
        val emailInputLayout = findViewById<TextInputLayout>(com.rallavik.messenger.R.id.user_text_input_layout)
        val codeInput: EditText = findViewById(com.rallavik.messenger.R.id.confirmationCode)
        val codeInputLayout = findViewById<TextInputLayout>(com.rallavik.messenger.R.id.code_text_input_layout)
        progressBar = findViewById(com.rallavik.messenger.R.id.progressBar)
        forgotTv = findViewById(R.id.forgot_tv2)

        // extras is null when the activity is started without an Intent extra bundle; the safe
        // call then passes null instead of throwing.
        emailInput.setText(intent.extras?.getString("username"))

        btnSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Progress is shown before validation, so the empty-input branch must call
                // hideLoading to take the overlay away again.
                showProgress()
                // Only emptiness is checked, so whitespace-only text passes and is sent as is.
                if(emailInput.text.isEmpty()){
                    showError(getString(R.string.LoginErrorFieldRequired))
                    hideLoading()
                    return
                }
                presenter.requestPasswordReset(emailInput.text.toString())
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView()
    }

    override fun onResume() {
        super.onResume()
        // Re-attached on every resume, pairing with detachView in onPause.
        presenter.setView(this)
    }


    /**
     * Making the overlay focusable in touch mode while it is shown pairs with hideLoading, which
     * clears it.
     */
    fun showProgress(){
        progressBar.makeVisible()
        progressBar.isFocusableInTouchMode = true
    }
}
