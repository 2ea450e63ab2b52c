package com.rallavik.messenger.profile

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.presentation.activities.AboutActivity
import com.rallavik.messenger.presentation.activities.FaqActivity
import com.rallavik.messenger.presentation.activities.FeedbackActivity
import com.rallavik.messenger.presentation.activities.LicenseActivity
import com.rallavik.messenger.presentation.activities.RallavikActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The information screens: About (version, licences link), the portal page, the FAQ page and the feedback upload. */
@RunWith(RobolectricTestRunner::class)
class InformationScreensTest {
    @Test
    fun aboutShowsTheVersionAndOpensTheLicences() {
        ContactsTestKit.signIn("alice", 5)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.txtv_version).text.contains("4.1.9"))
        about.findViewById<View>(R.id.license).performClick()
        assertEquals(LicenseActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePortalOpensTheAccessLinkOfTheRestReplacement() {
        ContactsTestKit.signIn("alice", 5)
        val portal = Robolectric.buildActivity(RallavikActivity::class.java).setup().get()
        val web = shadowOf(portal.findViewById<WebView>(R.id.webview))
        assertTrue(waitFor { web.lastLoadedUrl != null })
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("https://chat.appvendor.example/portal/?type=OwnerLogin&code="))
    }

    @Test
    fun faqShowsTheFaqPage() {
        ContactsTestKit.signIn("alice", 5)
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        assertEquals("https://chat.appvendor.example/faqs.php", shadowOf(faq.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun feedbackIsUploadedWithTheDeviceDetails() {
        ContactsTestKit.signIn("alice", 5)
        val bucket = Files.createTempDirectory("feedback").toFile()
        System.setProperty("firebase.storage.dir", bucket.path)
        // The day's log, as the app's file logger names it (yyyy-MM-dd-logs_chat...).
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "$day-logs_chat.txt").writeText("14:02 XMPP connected\n")
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<EditText>(R.id.description_feedback).setText("The chat list is empty after a restore")
        feedback.findViewById<View>(R.id.sendfeedback).performClick()
        assertTrue(waitFor { feedback.isFinishing })
        val sent = bucket.walk().filter { it.isFile }.map { it.readText() }.toList()
        assertTrue(sent.toString(), sent.any { it.contains("The chat list is empty after a restore") && it.contains("Mobile UUID token") && it.contains("14:02 XMPP connected") })
    }
}
