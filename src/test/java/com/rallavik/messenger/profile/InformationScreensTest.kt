/*
 * Exercises the information screens one activity at a time and inspects their effects through
 * Robolectric shadows. Most tests first sign in, build the activity and read either the URL or
 * HTML its WebView loaded or the activity it started. The portal URL arrives asynchronously, so
 * that test polls with waitFor. The feedback test points the storage directory property at a temp
 * folder and searches what lands there. The microphone test installs PhoneMicrophone, lets real
 * time pass for the recording thread and looper time for playback, then reads the newest WAV file.
 */
package com.rallavik.messenger.profile

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.application.EmptyActivity
import com.rallavik.messenger.chat.media.AudioController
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The information screens: About (version, licences link), the third-party licences, the portal page, the FAQ page
 * and the feedback upload; and EmptyActivity (nothing in the app opens it), which records five seconds from the
 * microphone with the pitch raised, then plays the recording.
 */
@RunWith(RobolectricTestRunner::class)
class InformationScreensTest {
    @Test
    fun aboutShowsTheVersionAndOpensTheLicences() {
        ContactsTestKit.signIn("alice", 5)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Matches the version string shown on the About screen.
        assertTrue(about.findViewById<TextView>(R.id.txtv_version).text.contains("4.1.9"))
        about.findViewById<View>(R.id.license).performClick()
        // The licences link is checked by the class of the activity it starts, without opening it.
        assertEquals(LicenseActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePortalOpensTheAccessLinkOfTheRestReplacement() {
        ContactsTestKit.signIn("alice", 5)
        val portal = Robolectric.buildActivity(RallavikActivity::class.java).setup().get()
        val web = shadowOf(portal.findViewById<WebView>(R.id.webview))
        assertTrue(waitFor { web.lastLoadedUrl != null })
        // Only the prefix is fixed; the code after "code=" comes from the server and changes per
        // call.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("https://chat.appvendor.example/portal/?type=OwnerLogin&code="))
    }

    @Test
    fun faqShowsTheFaqPage() {
        ContactsTestKit.signIn("alice", 5)
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        // Compared at once, with no polling, so this page must already be loaded when setup()
        // returns.
        assertEquals("https://chat.appvendor.example/faqs.php", shadowOf(faq.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun feedbackIsUploadedWithTheDeviceDetails() {
        ContactsTestKit.signIn("alice", 5)
        val bucket = Files.createTempDirectory("feedback").toFile()
        // Set before the activity is built, so the upload writes into this temp folder.
        System.setProperty("firebase.storage.dir", bucket.path)
        // The day's log, as the app's file logger names it (yyyy-MM-dd-logs_chat...).
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Named for today in the logger's pattern so the upload picks it up. Its one line must
        // show up in the uploaded text.
        File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "$day-logs_chat.txt").writeText("14:02 XMPP connected\n")
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<EditText>(R.id.description_feedback).setText("The chat list is empty after a restore")
        feedback.findViewById<View>(R.id.sendfeedback).performClick()
        assertTrue(waitFor { feedback.isFinishing })
        // Reads every file under the folder, at any depth, since the test does not fix the
        // upload's file names.
        val sent = bucket.walk().filter { it.isFile }.map { it.readText() }.toList()
        // A single uploaded file has to hold all three: the description, the "Mobile UUID token"
        // label and the log line.
        assertTrue(sent.toString(), sent.any { it.contains("The chat list is empty after a restore") && it.contains("Mobile UUID token") && it.contains("14:02 XMPP connected") })
    }

    @Test
    fun theLicencesScreenShowsTheThirdPartyLicences() {
        ContactsTestKit.signIn("alice", 5)
        val licences = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        // The rendered page is the HTML handed to loadDataWithBaseURL.
        val page = shadowOf(licences.findViewById<WebView>(R.id.markdown_view)).lastLoadDataWithBaseURL.data
        // Each markdown bullet must appear as a list item with its leading "- " (two characters)
        // removed. More than five are required, so a near-empty file cannot pass.
        val listed = licences.assets.open("license.md").reader().readLines().filter { it.startsWith("- ") }
        assertTrue(listed.size > 5)
        listed.forEach { assertTrue(it, page.contains("<li>" + it.substring(2) + "</li>")) }
        assertTrue(page.contains("<h2>Apache License, Version 2.0</h2>"))
    }

    @Test
    @Config(shadows = [PhoneMicrophone::class])
    fun theMicrophoneTestRecordsFiveSecondsHigherAndPlaysThem() {
        // Each prepared file reports 5000 ms of length and no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        Robolectric.buildActivity(EmptyActivity::class.java).setup()
        // A real sleep lets the recording thread read, since PhoneMicrophone paces its reads in
        // wall-clock time. idleFor then advances the main looper 5 s to reach the stop and the
        // playback.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Picks the most recently modified file in the app's Audios directory.
        val wav = RuntimeEnvironment.getApplication().getDir("Audios", 0).listFiles()!!.maxByOrNull { it.lastModified() }!!
        val bytes = wav.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // Skips the 44-byte WAV header and decodes little-endian 16-bit samples. The low byte is
        // masked and the high byte keeps its sign, so bytes 0x18, 0xFC give 24 + (-4 × 256) =
        // -1000.
        val samples = (44 until bytes.size - 1 step 2).map { (bytes[it].toInt() and 0xff) or (bytes[it + 1].toInt() shl 8) }
        // Over 20000 samples is at least about 0.45 s at 44.1 kHz.
        assertTrue(samples.size > 20000)
        // 1 kHz crosses zero 2000 times a second; raised by 1/0.8 it crosses about 2500 times.
        val crossings = samples.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) } * 44100.0 / samples.size
        // The band 2300–2800 brackets the expected 2500 with room for rounding at the edges.
        assertTrue("$crossings", crossings > 2300 && crossings < 2800)
        assertTrue(AudioController.player!!.isPlaying)
        val played = shadowOf(AudioController.player).dataSource
        // Either form of data source counts, by path or by file Uri.
        assertTrue(played == DataSource.toDataSource(wav.absolutePath) || played == DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(wav)))
    }
}
