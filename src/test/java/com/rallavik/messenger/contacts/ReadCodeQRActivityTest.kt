/*
 * Drives ReadCodeQRActivity in two ways while signed in as alice: a VIEW intent whose link carries
 * a token, and a camera scan whose result is fed back as an activity result. Each test first makes
 * the contact unknown with ContactsTestKit.forget and builds a QR token for that user with a
 * chosen config value. It then polls with SignedIn.waitFor until the activity starts its next
 * screen, since the token is resolved asynchronously. Both tests check that the intent started for
 * AddContactActivity carries the user's jid and the same config integer the token was made with.
 */
package com.rallavik.messenger.contacts

import com.rallavik.messenger.SignedIn
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.rallavik.messenger.contacts.scanner.view.activities.ReadCodeQRActivity
import com.google.zxing.client.android.Intents
import com.rallavik.messenger.presentation.activities.AddContactActivity
import com.rallavik.messenger.presentation.activities.CustomScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A QR token made for bob at the REST replacement is read from the link's "token" parameter
 * (ApiManager.readQrCode) and opens AddContactActivity with his jid and shared fields; a code
 * scanned through CustomScannerActivity does the same.
 */
@RunWith(RobolectricTestRunner::class)
class ReadCodeQRActivityTest {
    @Test
    fun aLinkWithATokenOpensTheContactToAdd() {
        ContactsTestKit.signIn("alice", 5)
        ContactsTestKit.forget("bob")
        // 0x14 is the config value baked into bob's token; the extra_config assertion below
        // expects this same number back, so the two must change together.
        val token = ContactsTestKit.qrTokenOf("bob", 0x14)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.appvendor.example/qr?token=$token"))
        val activity = Robolectric.buildActivity(ReadCodeQRActivity::class.java, link).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns from Robolectric's queue, so the loop
        // keeps the first non-null one in next; waitFor returns false if none appears in time.
        assertTrue(SignedIn.waitFor { next = shadowOf(activity).nextStartedActivity; next != null })
        assertEquals(AddContactActivity::class.java.name, next!!.component!!.className)
        assertEquals("bob@xmpp-service", next!!.getStringExtra("extra_jid"))
        assertEquals(0x14, next!!.getIntExtra("extra_config", 0))
        // The reader finishes once it has handed off to AddContactActivity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aScannedCodeOpensTheContactToAdd() {
        ContactsTestKit.signIn("alice", 5)
        ContactsTestKit.forget("carol")
        // Camera permission is granted before setup, so the activity can start the scanner during
        // setup rather than stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ReadCodeQRActivity::class.java).setup().get()
        // The scanner is started for a result; its request is read first so the result can be
        // returned against that same intent.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CustomScannerActivity::class.java.name, scan.intent.component!!.className)
        // The scanner's intent also sits in the plain started-activity queue; reading it here
        // drains it, so the later poll finds only AddContactActivity.
        assertEquals(scan.intent, shadowOf(activity).nextStartedActivity)
        // The camera is a device: the scanner's result is fed in as it would return it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, "token:" + ContactsTestKit.qrTokenOf("carol", 0x08)))
        var next: Intent? = null
        // The scanned text is handled asynchronously, so this polls until the next screen starts.
        assertTrue(SignedIn.waitFor { next = shadowOf(activity).nextStartedActivity; next != null })
        assertEquals(AddContactActivity::class.java.name, next!!.component!!.className)
        assertEquals("carol@xmpp-service", next!!.getStringExtra("extra_jid"))
        // 0x08 is the config carol's token was made with.
        assertEquals(0x08, next!!.getIntExtra("extra_config", 0))
    }
}
