/*
 * Robolectric tests of JidRallavik. A Parcel round trip keeps the bare JID and compares equal to
 * the original. An occupant resource splits into the part before the bar and a user id after it.
 */
package com.rallavik.messenger.xmpp

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JidRallavikTest {
    @Test
    fun parcelRoundTripKeepsTheBareJid() {
        val jid = JidRallavik("alice@xmpp-host.example")
        val parcel = Parcel.obtain()
        jid.writeToParcel(parcel, 0)
        // This rewinds the parcel; otherwise reading would start after the written data.
        parcel.setDataPosition(0)
        val back = JidRallavik.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals("alice@xmpp-host.example", back.getBareJidString())
        assertEquals(jid, back)
        assertNotEquals(jid, JidRallavik("bob@xmpp-host.example"))
    }

    @Test
    fun occupantResourceCarriesTheUserIdAfterTheBar() {
        val occupant = JidCreate.entityFullFrom("room@conference.xmpp-host.example/abc|42")
        // For abc|42 the user is 42 and parseResource gives abc; with no bar, as for 7, both give
        // 7.
        assertEquals("42@xmpp-host.example", JidRallavik.fromResource(occupant).getBareJidString())
        assertEquals("abc", JidRallavik.parseResource(occupant))
        val plain = JidCreate.entityFullFrom("room@conference.xmpp-host.example/7")
        assertEquals("7@xmpp-host.example", JidRallavik.fromResource(plain).getBareJidString())
        assertEquals("7", JidRallavik.parseResource(plain))
    }
}
