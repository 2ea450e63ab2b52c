/*
 * Lock screen that keeps the app closed until the user types the stored passcode on an on-screen
 * keypad or passes a biometric check. Each key press appends to an AnimatingTextView. Once its
 * length reaches the configured passcode length, checkPasscode verifies it through SessionManager
 * and then either vibrates and shakes the title or unlocks. The activity is started for a result
 * by start; it returns RESULT_OK on unlock, and on Back it returns RESULT_CANCELED and broadcasts
 * a logout action. The CallPresenter gets this view in onCreate and is detached in onDestroy.
 */
package com.rallavik.messenger.presentation.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.view.ActionView
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.presenters.CallPresenter
import com.rallavik.messenger.ui.components.AnimatingTextView
import com.rallavik.messenger.utils.BiometricAuthenticator
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.FingerprintHelper

class PasscodeLockActivity : AppCompatActivity(), ActionView {

    private lateinit var passwordField: AnimatingTextView
    private val presenter = CallPresenter()

    /**
     * Starts a biometric prompt; on success it calls checkPasscode with true, which skips the
     * typed check.
     */
    override fun onAction() {
        val biometricCallback = object :
            BiometricAuthenticator.AuthenticationListener {

            override fun onSuccess() {
                checkPasscode(true)
            }

            override fun onError() {

            }

        }

        BiometricAuthenticator.authenticate2(this, biometricCallback)
        FingerprintHelper.isAtLeastPie


    }



    /**
     * When fingerprintScanned is true the typed text is ignored. Otherwise an empty entry only
     * shakes, and a wrong one is also cleared so the user retypes from scratch.
     */
    private fun checkPasscode(fingerprintScanned: Boolean) {
        if (!fingerprintScanned) {
            val passcode = passwordField.getString()
            if (passcode.isEmpty()) {
                vibrateAndShake()
                return
            } else if (SessionManager.verifyPasscode(passcode).not()) {
                passwordField.clear()
                vibrateAndShake()
                return
            }
        }
        // Unlock steps: clear the locked flag, store the current time as the last pause time, then
        // return RESULT_OK.
        GeneralPreferences.instance.setAppLocked(false)
        GeneralPreferences.instance.setLastPauseTime(ChatUtils.instance.getCurrentTimeMillis())
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }


    /**
     * passwordField is created here, so this must run after setContentView and before any key
     * press or checkPasscode touches the lateinit field.
     */
    private fun setupViews() {
        passwordField = AnimatingTextView(this@PasscodeLockActivity)

        val passcodeContainer = findViewById<FrameLayout>(R.id.passcodeContainer)

        passcodeContainer.addView(passwordField)

        // Every key shares onKeyPressed, which reads the digit from the view's tag, so each key in
        // the layout needs a numeric string tag.
        findViewById<Button>(R.id.button4).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button5).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button6).setOnClickListener { onKeyPressed(it) }

        findViewById<Button>(R.id.button7).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button8).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button9).setOnClickListener { onKeyPressed(it) }

        findViewById<Button>(R.id.button10).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button11).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button12).setOnClickListener { onKeyPressed(it) }
        findViewById<Button>(R.id.button13).setOnClickListener { onKeyPressed(it) }
        findViewById<ImageView>(R.id.button14).setOnClickListener { onKeyPressed(it) }

    }

    private fun vibrateAndShake() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect exists from API 26; older devices use the plain 200 ms vibrate call.
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(
                VibrationEffect.createOneShot(
                    200,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            v.vibrate(200)
        }
        ChatUtils.instance.animateSlide(findViewById<TextView>(R.id.titleTextView), 2.0f, 0)
    }

    /**
     * super is not called: Back always cancels, broadcasts the logout action and finishes, instead
     * of just leaving the lock screen.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED, Intent())
        val logoutIntent = Intent()
        logoutIntent.action = "com.package.ACTION_LOGOUT"
        sendBroadcast(logoutIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode_layout)
        setupViews()
        presenter.setView(this)
        presenter.refreshView()

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    private fun onKeyPressed(view: View) {
        // The key's tag holds its digit; tag 10 is the delete key
        when ((view.tag as String).toInt()) {
            0 -> passwordField.appendText("0")
            1 -> passwordField.appendText("1")
            2 -> passwordField.appendText("2")

            3 -> passwordField.appendText("3")
            4 -> passwordField.appendText("4")
            5 -> passwordField.appendText("5")
            6 -> passwordField.appendText("6")
            7 -> passwordField.appendText("7")
            8 -> passwordField.appendText("8")
            9 -> passwordField.appendText("9")
            10 -> passwordField.backspace()
        }

        // The check runs by itself once enough digits are typed. For example, with a length of 4
        // the fourth digit triggers it, and a tag outside 0–10 changes nothing but still reaches
        // this test.
        if (passwordField.getLength() == GeneralPreferences.instance.getPasscodeLength()) {
            checkPasscode(false)
        }
    }


    companion object {
        fun start(context: Activity) {
            // Request code 15 is what the caller's onActivityResult receives, together with
            // RESULT_OK or RESULT_CANCELED.
            context.startActivityForResult(
                Intent(context, PasscodeLockActivity::class.java),
                15
            )
        }
    }
}
