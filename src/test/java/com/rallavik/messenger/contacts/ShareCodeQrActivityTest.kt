package com.rallavik.messenger.contacts

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.contacts.scanner.view.activities.ShareCodeQrActivity
import com.rallavik.messenger.network.api.requests.RequestQrCodeConsume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/**
 * ShareCodeQrActivity: with the e-mail switch on, Share asks the REST replacement for a QR token
 * and draws it; the drawn code reads back as "token:" + a token that adds alice with the shared
 * fields (7 base + 0x10 e-mail) when another account consumes it.
 */
@RunWith(RobolectricTestRunner::class)
class ShareCodeQrActivityTest {
    @Test
    fun theDrawnCodeCarriesATokenThatAddsTheSharer() {
        ContactsTestKit.signIn("alice", 5)
        val activity = Robolectric.buildActivity(ShareCodeQrActivity::class.java).setup().get()
        activity.findViewById<Switch>(R.id.switch_mail).isChecked = true
        activity.findViewById<View>(R.id.btnShareQR).performClick()
        val image = activity.findViewById<ImageView>(R.id.image_code_qr)
        // a collection while the code is drawn, as a device may run one, does not lose it
        assertTrue(SignedIn.waitFor { System.gc(); image.visibility == View.VISIBLE && image.drawable is BitmapDrawable })

        val bitmap: Bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertTrue(text, text.startsWith("token:") && text.length == 26)

        val mobileId = UUID.randomUUID().toString()
        val bob = SignedIn.restLogin("bob", mobileId)
        val read = SignedIn.api.consumeToken(bob.userWebLogin!!.token!!, mobileId, "/api/chat/rallavik-services/v1/access/qrToken/consume/",
                RequestQrCodeConsume("bob@company.example", text.substring(6))).execute().body()!!
        assertEquals("alice@xmpp-service", read.jid.jid)
        assertEquals(0x17, read.config)
    }
}
