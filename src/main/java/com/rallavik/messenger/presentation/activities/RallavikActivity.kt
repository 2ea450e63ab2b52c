/*
 * Full-screen web page with a toolbar, shown as its own activity. Setup in onCreate builds the
 * WebView and fetches the URL asynchronously. The system back key and the toolbar Up button are
 * handled in different ways.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.network.api.ApiManager

/**
 * Opens the page at the URL returned by ApiManager.getRallavikUrl in a WebView, with back and Up
 * handled separately.
 */
class RallavikActivity : BaseActivity() {

    private lateinit var webView: WebView
    private var currentUrl: String? = null

    /**
     * Back first steps through the WebView's own history. It closes the activity only when there
     * is no earlier page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WebView and the progress card must be looked up after setContentView. Before that,
        // findViewById would return null.
        setContentView(R.layout.activity_faq)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setHomeButtonEnabled(true)
        ab?.title = "Q-Bits"
        webView = findViewById<WebView>(R.id.webview)
        val progressBar = findViewById<CardView>(R.id.progress_bar)
        webView.webChromeClient = WebChromeClient()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Clears the WebView cache, so each visit loads the page fresh rather than from cached
        // files.
        webView.clearCache(true)
        // This client shows the progress card for each page load and hides it again when the load
        // ends.
        webView.webViewClient = ProgressWebViewClient(progressBar)

        // The URL arrives in a callback, so the page loads only after ApiManager answers.
        // currentUrl keeps the last value it delivered.
        ApiManager.getInstance().getRallavikUrl { url ->
            currentUrl = url
            webView.loadUrl(url)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up does not go back in the web history. It asks for confirmation instead: OK finishes
        // the activity, and Cancel just closes the dialog.
        when (item.itemId) {
            android.R.id.home -> {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage(ApplicationSingleton.instance.getString(R.string.ExitRallavikPage))
                alertDialogBuilder.setPositiveButton(R.string.ok) { _, _ -> finish() }
                alertDialogBuilder.setNegativeButton(R.string.cancel, NoOpClickListener)
                alertDialogBuilder.create().show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts this activity from any context with a plain explicit intent.
     */
    companion object Launcher {

        fun start(context: Context) {
            val starter = Intent(context, RallavikActivity::class.java)
            context.startActivity(starter)
        }
    }
}
