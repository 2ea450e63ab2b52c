/*
 * Hosts the notification settings screen. onCreate puts a NotificationSettingsFragment into the
 * content frame and hands it to a new SettingsPresenter, and the toolbar's home button acts as
 * back. start opens the screen from any Context.
 */
package com.rallavik.messenger.settings.presentation.views.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.rallavik.messenger.R
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.settings.presentation.views.fragments.NotificationSettingsFragment
import com.rallavik.messenger.settings.presenter.SettingsPresenter


class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation, the platform fragment manager already holds the restored fragment, so
        // it is reused and no second copy is added; a new one is created only when none is found.
        var settingsFragment: NotificationSettingsFragment? = fragmentManager.findFragmentById(R.id.content_frame) as NotificationSettingsFragment?

        if (settingsFragment == null) {
            settingsFragment = NotificationSettingsFragment()
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, settingsFragment)
                    .commit()
        }

        // A new presenter is built on every onCreate, including after recreation, and the activity
        // keeps no reference to it.
        SettingsPresenter(settingsFragment)
    }

    public override fun onStart() {
        super.onStart()


    }

    public override fun onStop() {
        super.onStop()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                // Returning true marks the home click as handled, so the superclass never receives
                // it.
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)

        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

}
