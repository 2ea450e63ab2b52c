/*
 * Hosts the passcode settings screens in one container and switches between
 * PasscodePreferenceFragment and PasscodeSetFragment as their listener callbacks fire. On first
 * creation it opens the preference screen when the stored passcode hash is empty; otherwise it
 * opens a PasscodeSetFragment created with true. Requests to enable or change the passcode push a
 * PasscodeSetFragment onto the back stack, and the completion callbacks swap the preference screen
 * back in.
 */
package com.rallavik.messenger.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.fragments.PasscodeSetFragment
import com.rallavik.messenger.settings.presentation.views.fragments.PasscodePreferenceFragment

class PasscodeLockSettingsActivity : BaseActivity(),
    PasscodePreferenceFragment.OnSetPassCodeListener,
    PasscodeSetFragment.OnSetPasscodeListener {

    lateinit var toolbar: Toolbar

    private fun refreshSession() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    /**
     * The fragment is added over the current one rather than replacing it, and recorded on the
     * back stack so Back can remove it.
     */
    override fun onChangePasscodeRequested() {
        supportFragmentManager.beginTransaction()
            .add(
                R.id.container,
                PasscodeSetFragment.newInstance(false), PasscodeSetFragment.TAG
            )
            .addToBackStack(PasscodeSetFragment.TAG)
            .commit()
    }

    /**
     * Puts a fresh preference screen in the container, then pops the back-stack entry pushed by
     * the enable or change request.
     */
    override fun onPasscodeSet() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                PasscodePreferenceFragment(), "PassCodePreferenceFragment"
            ).commit()
        supportFragmentManager.popBackStack()
    }

    override fun onEnablePasscodeRequested() {
        supportFragmentManager.beginTransaction()
            .add(
                R.id.container,
                PasscodeSetFragment.newInstance(false), PasscodeSetFragment.TAG
            )
            .addToBackStack(PasscodeSetFragment.TAG)
            .commit()
    }

    override fun onPasscodeVerified() {

        // This replace is not recorded on the back stack, so Back cannot bring the replaced
        // fragment back.
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
            PasscodePreferenceFragment(), "PassCodePreferenceFragment"
        ).commit()
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // Pops only while more than one entry is stacked; with one or none, the default handling
        // runs.
        if (fragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode_settings_layout)
        refreshSession()

        // After recreation the fragment manager restores the fragments itself, so adding them
        // again would stack duplicates.
        if (savedInstanceState != null) return
        if (GeneralPreferences.instance.getPasscodeHash().isEmpty()) {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.container,
                    PasscodePreferenceFragment(), "PassCodePreferenceFragment"
                )
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.container, PasscodeSetFragment.newInstance(true),
                    PasscodeSetFragment.TAG
                )
                .commit()

        }
    }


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
