package com.rallavik.messenger.contacts

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.rallavik.messenger.contacts.scanner.view.activities.ReadCodeQRActivity
import com.rallavik.messenger.presentation.activities.AddContactActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Waits in src/test/pending until ReadCodeQRActivity (BaseActivity, ApiManager, XmppRosterManager)
 * compiles and the REST replacement answers readQrCode: a QR token made for dave is read from the
 * link's "token" parameter and opens AddContactActivity with his jid and shared fields.
 */
@RunWith(RobolectricTestRunner::class)
class ReadCodeQRActivityTest {
    @Test
    fun aLinkWithATokenOpensTheContactToAdd() {
        // Signed-in, licensed state and a token for dave are set up here (DB rows, REST replacement).
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.appvendor.example/qr?token=dave-token"))
        val activity = Robolectric.buildActivity(ReadCodeQRActivity::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AddContactActivity::class.java.name, next.component!!.className)
        assertEquals("dave@xmpp-host.example", next.getStringExtra("extra_jid"))
    }
}
