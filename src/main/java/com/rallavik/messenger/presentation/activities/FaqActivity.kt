/*
 * Shows the FAQ page in a WebView under a toolbar titled FAQ's, with a progress card shown while a
 * page loads. ProgressWebViewClient drives the card: it becomes visible when a page starts and
 * hidden when the page finishes or an error is reported. The companion start method opens this
 * screen from any Context.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.rallavik.messenger.R

class FaqActivity : BaseActivity() {

    companion object {

        /**
         * Opens the screen with an explicit intent that carries no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, FaqActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        val toolbar: Toolbar =  findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setTitle("FAQ's")
        }

        val webView: WebView = findViewById(R.id.webview)
        val progressBar: CardView = findViewById(R.id.progress_bar)

        webView.webChromeClient = WebChromeClient()
        // JavaScript and DOM storage are turned on for the loaded page, and the chrome client is
        // the plain default one.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = ProgressWebViewClient(progressBar)

        webView.loadUrl("https://chat.appvendor.example/faqs.php")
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

    /**
     * Holds only the progress card and changes its visibility as the WebView reports page events.
     */
    private class ProgressWebViewClient(private val progressView: CardView) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            progressView.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progressView.visibility = View.VISIBLE
        }

        /**
         * The card is hidden on errors too, so a failed load does not leave it showing. This
         * callback can also fire for sub-resources of the page, not only the main one.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            progressView.visibility = View.GONE
        }

    }
}
