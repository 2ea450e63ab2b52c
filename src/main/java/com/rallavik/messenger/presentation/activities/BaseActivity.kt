/*
 * Base activity that closes itself when a logout broadcast arrives and enforces a passcode lock.
 * Every pause stores the current time as the last pause time. Every resume, and every new intent
 * while the app is not already locked, checks the session conditions. When they hold, it marks the
 * app locked, enables the passcode, and opens PasscodeLockActivity. Pending tasks on its
 * background queue are cancelled when the activity stops.
 */
package com.rallavik.messenger.presentation.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.TaskQueue

abstract class BaseActivity(): AppCompatActivity() {
    private val backgroundDispatcher = TaskQueue("background")

    /**
     * Ends whichever subclass instance is alive when the logout action is broadcast.
     */
    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful result for request code 15 resets the pause timestamp.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            GeneralPreferences.setLastPauseTime(ChatUtils.getCurrentTimeMillis())
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val logoutFilter = IntentFilter()
        logoutFilter.addAction("com.package.ACTION_LOGOUT")
        // Registered in onCreate and unregistered in onDestroy, so the two stay paired over the
        // activity's lifetime.
        registerReceiver(logoutReceiver, logoutFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(logoutReceiver)
    }

    override fun onNewIntent(intent : Intent ) {
        super.onNewIntent(intent)
        // Already locked, so a new intent must not open another lock screen.
        if (GeneralPreferences.isAppLocked()) {
            return
        }
        checkPasscodeLock()
    }

    override fun onStop() {
        super.onStop()
        backgroundDispatcher.cancelAll()
    }

    override fun onPause() {
        super.onPause()
        refreshSession()
        // Zero animations on both pause and resume make screen switches appear instant.
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        super.onResume()
        checkPasscodeLock()
        overridePendingTransition(0, 0)
    }

    private fun refreshSession() {
        //guardar el time de la ultima vez que acabo el activity
        GeneralPreferences.setLastPauseTime(ChatUtils.getCurrentTimeMillis())
    }

    private fun checkPasscodeLock() {
        // All three must hold: shouldAutoBackup, a cached state of at least 3, and session version
        // 1.
        if (ChatUtils.shouldAutoBackup() &&
                SessionManager.SessionHolder.getInstance().cachedState >= 3 &&
                ApplicationSingleton.getSessionVersion() == 1
        ) {
            lockPasscode()
        }
    }

    private fun lockPasscode() {
        // The locked flag set here is what makes onNewIntent skip further checks.
        GeneralPreferences.setAppLocked(true)
        SessionManager.SessionHolder.getInstance().setPasscodeEnabled(true)
        PasscodeLockActivity.start(this)
    }
}
