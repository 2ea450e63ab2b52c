/*
 * Shows a static About screen with a toolbar whose home button goes back, fixed release and
 * version texts, and a license label that opens LicenseActivity when tapped. The activity itself
 * is the click listener for that label.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R

class AboutActivity : BaseActivity(), View.OnClickListener {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Must run after setContentView, because it looks up the toolbar in the inflated layout.
        refreshSession()

        val textViewEnvironment = findViewById<TextView>(R.id.txtv_environment)
        val textViewVersion = findViewById<TextView>(R.id.txtv_version)
        val txtvLicense = findViewById<TextView>(R.id.license)
        val textViewReleaseDate = findViewById<TextView>(R.id.txtv_release_date)

        // Fixed literals: the environment label is blanked, and the version is appended to the
        // localized prefix with a space.
        textViewReleaseDate.text = "300620211259"
        textViewEnvironment.text = ""
        textViewVersion.text = String.format(getString(R.string.AboutVersion) + " %s", "4.1.9")
        txtvLicense.setOnClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow reports this id, which is handled like the system back
            // action.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View) {
        LicenseActivity.start(this)
    }

    private fun refreshSession() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            show()
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }
}
