/*
 * Shows the terms screen, with two phrases in its text turned into links that open documents
 * through ACTION_VIEW. The agree button records acceptance in GeneralPreferences, opens
 * HomeActivity and closes this screen. linkify finds each phrase in the displayed text and
 * attaches the matching span.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.preferences.GeneralPreferences

class TermsActivity : AppCompatActivity() {
    private lateinit var agreeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        agreeButton = findViewById(R.id.btnAgree)
        // The acceptance flag is written before HomeActivity starts; finishing keeps this screen
        // out of the back stack.
        agreeButton.setOnClickListener {
            GeneralPreferences.instance.setAgreedTerms()
            HomeActivity.start(this@TermsActivity)
            finish()
        }


        val textoClicable = findViewById<TextView>(R.id.textInfo)
        textoClicable.isClickable = true
        textoClicable.movementMethod = LinkMovementMethod.getInstance()

        val clickSpanTerms = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Opens the document in whatever app handles the URI.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://legal-docs.example/chat/Terminos_Condiciones.pdf")
                startActivity(intent)
            }
        }

        val clickSpanPrivacy = object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://legal-docs.example/chat/Aviso_Privacidad.pdf")
                startActivity(intent)
            }
        }

        // Phrases and spans are paired by index, so both arrays must be in the same order.
        val links = arrayOf(getString(R.string.TermsLink), getString(R.string.PrivacyLink))
        linkify(textoClicable, links, arrayOf(clickSpanTerms, clickSpanPrivacy))
    }

    /**
     * Spans only the first occurrence of each phrase. Example: in "Read the Terms", "Terms" starts
     * at 9, so the span covers 9 to 14 with an exclusive end.
     */
    private fun linkify(view: TextView, links: Array<String>, spans: Array<ClickableSpan>) {
        val text = SpannableString(view.text)

        for (i in links.indices) {
            val startIndexOfLink = view.text.toString().indexOf(links[i])
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
            text.setSpan(spans[i], startIndexOfLink, startIndexOfLink + links[i].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Clicks reach a ClickableSpan only with LinkMovementMethod; SPANNABLE keeps the spans on
        // the text that is set.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setText(text, TextView.BufferType.SPANNABLE)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, TermsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
