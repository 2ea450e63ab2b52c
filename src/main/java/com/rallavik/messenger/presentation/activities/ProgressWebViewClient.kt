/*
 * Shows a loading card while the WebView loads a page, and hides it when the page finishes or an
 * error is reported.
 */
package com.rallavik.messenger.presentation.activities

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.cardview.widget.CardView

class ProgressWebViewClient(private val progressBar: CardView) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        progressBar.visibility = View.GONE
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * The card is also hidden on errors, so a failed load does not leave it spinning.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        progressBar.visibility = View.GONE
    }
}
