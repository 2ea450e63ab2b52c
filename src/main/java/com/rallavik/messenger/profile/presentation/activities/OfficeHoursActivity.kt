/*
 * Shows a toolbar with an up arrow and builds the navigation graph in code: two fragment
 * destinations, with the week screen as the start. A NavHostFragment already in R.id.container is
 * reused; otherwise one is added and committed at once, so its NavController can be read straight
 * away. The up arrow takes the same path as Back.
 */
package com.rallavik.messenger.profile.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.rallavik.messenger.R
import com.rallavik.messenger.presentation.activities.BaseActivity
import com.rallavik.messenger.profile.presentation.fragments.DailyOfficeHoursFragment
import com.rallavik.messenger.profile.presentation.fragments.OfficeHoursFragment

/**
 * Hosts the office hours screens: the week (OfficeHoursFragment) and, from a tapped day,
 * that day's hours (R.id.dailyOfficeHoursFragment). Both share the HoursViewModel scoped here.
 */
class OfficeHoursActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, OfficeHoursActivity::class.java))
        }

        /**
         * A null context is ignored, and nothing is started.
         */
        fun launch(context: Context?) {
            context?.let { start(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.prefs_office_hours_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.HoursSettingsTitle)

        // After recreation the fragment manager restores the host, so reusing it avoids adding a
        // second one. commitNow, not commit, attaches the new host before navController is read
        // below. Making it the primary navigation fragment lets it pop its own back stack on Back.
        val host = supportFragmentManager.findFragmentById(R.id.container) as NavHostFragment?
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.container, it)
                    .setPrimaryNavigationFragment(it).commitNow()
            }
        val navController = host.navController
        val navigators = navController.navigatorProvider
        val fragments = navigators.getNavigator(FragmentNavigator::class.java)
        // The destination ids set here must match the ones the fragments navigate to, such as
        // R.id.dailyOfficeHoursFragment.
        val graph = NavGraph(navigators.getNavigator(NavGraphNavigator::class.java))
        graph.addDestination(FragmentNavigator.Destination(fragments)
            .setClassName(OfficeHoursFragment::class.java.name).apply { id = R.id.officeHoursFragment })
        graph.addDestination(FragmentNavigator.Destination(fragments)
            .setClassName(DailyOfficeHoursFragment::class.java.name).apply { id = R.id.dailyOfficeHoursFragment })
        graph.startDestination = R.id.officeHoursFragment
        navController.graph = graph
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // From a day this returns to the week through the host's back stack; from the week it
            // closes the activity.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
