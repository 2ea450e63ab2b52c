/*
 * Displays license.md from the app assets as rendered markdown, under a toolbar whose home button
 * goes back.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.mukesh.MarkdownView
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds

class LicenseActivity : BaseActivity() {

    companion object {
        private var TAG = "LicenseActivity";
        fun start(context: Context) {
            Log.i(TAG, "start: ")
            context.startActivity(Intent(context, LicenseActivity::class.java))
        }
    }


    // Sets up the toolbar with a home button.
    private fun checkPasscodeLock() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.show()
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        // Toolbar setup must follow setContentView, because it looks up the toolbar in the
        // inflated layout.
        checkPasscodeLock()

        val markdownView = findViewById<MarkdownView>(R.id.markdown_view)
        // MarkdownView reads the file from the APK assets folder, not from device storage.
        markdownView.loadMarkdownFromAssets("license.md")
        markdownView.setOpenUrlInBrowser(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }
        // Any other item returns false without calling super, so only the home button is handled
        // here.
        return false
    }

}
